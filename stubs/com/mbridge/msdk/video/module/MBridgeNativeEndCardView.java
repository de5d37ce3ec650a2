// Stand-in for the mbridge SDK's MBridgeNativeEndCardView, which no registry serves: a container that
// shows itself once its end card view is set up.
package com.mbridge.msdk.video.module;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class MBridgeNativeEndCardView extends RelativeLayout {
  Object dynamicViewData;
  boolean viewInitialized;

  public MBridgeNativeEndCardView(Context context) {
    super(context);
    setVisibility(GONE);
  }

  boolean initView(View view) {
    return view != null;
  }

  void setupViews() {
    if (viewInitialized) {
      setVisibility(VISIBLE);
    }
  }
}
