/*
 * Stand-in for the Crashlytics crash reporting kit (a service that is not served here): a plain
 * kit that Fabric.with accepts. It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
