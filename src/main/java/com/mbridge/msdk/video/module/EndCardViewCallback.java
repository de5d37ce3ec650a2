/*
 * Receives the result of building a dynamic view, attaches it to the native end card view and sets
 * up that view on success, and only logs on failure.
 */
package com.mbridge.msdk.video.module;

import com.mbridge.msdk.foundation.tools.Logger;
import com.mbridge.msdk.video.dynview.DynamicViewResult;
import com.mbridge.msdk.video.dynview.error.DynamicViewError;
import com.mbridge.msdk.video.dynview.listener.DynamicViewListener;

// Attaches the dynamically built end card view to its container once it is ready.
final class EndCardViewCallback implements DynamicViewListener {
  final MBridgeNativeEndCardView endCardView;

  EndCardViewCallback(MBridgeNativeEndCardView endCardView) {
    this.endCardView = endCardView;
  }

  @Override
  public final void onSuccess(DynamicViewResult result) {
    // A null result is ignored, so nothing is added and setupViews is not called.
    if (result != null) {
      this.endCardView.addView(result.getView());
      this.endCardView.dynamicViewData = result.getViewData();
      this.endCardView.viewInitialized = this.endCardView.initView(result.getView());
      this.endCardView.setupViews();
    }
  }

  @Override
  public final void onError(DynamicViewError error) {
    // Nothing else happens here, so the end card view stays without a dynamic child view.
    Logger.d("MBridgeBaseView", "errorMsg:" + error.getMessage());
  }
}
