// Stands in for the App Inventor runtime, which no registry serves: an app's screen.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public class Form extends Activity implements ComponentContainer {
  @Override
  public Activity $context() {
    return this;
  }

  @Override
  public Form $form() {
    return this;
  }

  /**
   * Receives an event of one of the screen's components; an app's screen overrides this with its
   * event handlers. Returns whether the event was handled.
   */
  public boolean dispatchEvent(Component component, String eventName, Object[] args) {
    return false;
  }
}
