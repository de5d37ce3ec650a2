// Stand-in for the mbridge SDK's DynamicViewResult, which no registry serves: a built view and its data.
package com.mbridge.msdk.video.dynview;

import android.view.View;

public class DynamicViewResult {
  private final View view;
  private final Object viewData;

  public DynamicViewResult(View view, Object viewData) {
    this.view = view;
    this.viewData = viewData;
  }

  public View getView() {
    return view;
  }

  public Object getViewData() {
    return viewData;
  }
}
