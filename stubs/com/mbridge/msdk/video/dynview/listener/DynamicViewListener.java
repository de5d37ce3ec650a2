// Stand-in for the mbridge SDK's DynamicViewListener, which no registry serves.
package com.mbridge.msdk.video.dynview.listener;

import com.mbridge.msdk.video.dynview.DynamicViewResult;
import com.mbridge.msdk.video.dynview.error.DynamicViewError;

public interface DynamicViewListener {
  void onSuccess(DynamicViewResult result);

  void onError(DynamicViewError error);
}
