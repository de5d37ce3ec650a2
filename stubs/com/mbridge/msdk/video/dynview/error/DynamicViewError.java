// Stand-in for the mbridge SDK's DynamicViewError, which no registry serves.
package com.mbridge.msdk.video.dynview.error;

public class DynamicViewError {
  private final String message;

  public DynamicViewError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
