/*
 * Tests EndCardViewCallback against an MBridgeNativeEndCardView container. A successful result
 * becomes the container's only child, its data is stored, and the container is marked initialized
 * and made visible. A null result leaves the container empty and GONE, and an error's message is
 * logged.
 */
package com.mbridge.msdk.video.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mbridge.msdk.video.dynview.DynamicViewResult;
import com.mbridge.msdk.video.dynview.error.DynamicViewError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EndCardViewCallbackTest {
  /**
   * The container starts GONE, so VISIBLE in the first test proves that the success path showed
   * it.
   */
  private final MBridgeNativeEndCardView endCardView =
      new MBridgeNativeEndCardView(RuntimeEnvironment.getApplication());
  private final EndCardViewCallback callback = new EndCardViewCallback(endCardView);

  @Test
  public void onSuccessAddsTheViewAndSetsItUp() {
    View view = new View(RuntimeEnvironment.getApplication());
    Object viewData = new Object();

    callback.onSuccess(new DynamicViewResult(view, viewData));

    assertEquals(1, endCardView.getChildCount());
    assertSame(view, endCardView.getChildAt(0));
    assertSame(viewData, endCardView.dynamicViewData);
    assertTrue(endCardView.viewInitialized);
    assertEquals(View.VISIBLE, endCardView.getVisibility());
  }

  @Test
  public void onSuccessWithNoResultLeavesTheContainerEmpty() {
    // A null result must not throw and must change nothing.
    callback.onSuccess(null);

    assertEquals(0, endCardView.getChildCount());
    assertEquals(View.GONE, endCardView.getVisibility());
  }

  @Test
  public void onErrorLogsTheMessage() {
    callback.onError(new DynamicViewError("template missing"));

    // Logger.d passes the message to android.util.Log, so ShadowLog captures it under the
    // "MBridgeBaseView" tag, prefixed with "errorMsg:".
    ShadowLog.LogItem item = ShadowLog.getLogsForTag("MBridgeBaseView").get(0);
    assertEquals("errorMsg:template missing", item.msg);
  }
}
