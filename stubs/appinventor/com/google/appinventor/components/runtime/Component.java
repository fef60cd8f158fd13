// Stands in for the App Inventor runtime, which no registry serves: a component of an app.
package com.google.appinventor.components.runtime;

public interface Component {
}
