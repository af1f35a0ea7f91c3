// Stand-in for the Crashlytics kit, passed to Fabric.with; it does nothing.
package com.crashlytics.android;

public class Crashlytics {
}
