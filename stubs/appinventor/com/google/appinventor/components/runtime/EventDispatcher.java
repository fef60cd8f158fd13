// Stands in for the App Inventor runtime, which no registry serves: hands events to the screen.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
  private EventDispatcher() {
  }

  /**
   * Hands the event to the form of the component that raised it; returns whether it was handled.
   */
  public static boolean dispatchEvent(Component component, String eventName, Object... args) {
    // Only AndroidNonvisibleComponent subclasses can raise events here; any other component throws
    // ClassCastException, unlike App Inventor's dispatcher.
    return ((AndroidNonvisibleComponent) component).form.dispatchEvent(component, eventName, args);
  }
}
