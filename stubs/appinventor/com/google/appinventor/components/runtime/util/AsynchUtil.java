// Stands in for the App Inventor runtime, which no registry serves: runs work in the background.
package com.google.appinventor.components.runtime.util;

public final class AsynchUtil {
  private AsynchUtil() {
  }

  public static void runAsynchronously(Runnable call) {
    new Thread(call).start();
  }
}
