/*
 * Stand-in for the Fabric SDK (crash reporting service, not served here): with() starts nothing
 * and nothing is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Fabric.with takes Kit varargs and returns Fabric.
     */
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "stand-in: " + kits.length + " kit(s) given, nothing is reported");
    }
}
