// Stand-in for the crash-reporting service's start-up (Fabric), which no registry here serves: the
// Crashlytics stand-in needs no start, so this does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
