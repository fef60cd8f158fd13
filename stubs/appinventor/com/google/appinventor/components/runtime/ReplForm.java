// Stands in for the App Inventor runtime, which no registry serves: the companion's screen.
package com.google.appinventor.components.runtime;

public class ReplForm extends Form {
}
