// Stand-in for the mbridge SDK's Logger, which no registry serves: hands on to android.util.Log.
package com.mbridge.msdk.foundation.tools;

import android.util.Log;

public final class Logger {
  public static void d(String tag, String msg) {
    Log.d(tag, msg);
  }
}
