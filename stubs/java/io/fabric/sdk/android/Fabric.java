/*
 * Stand-in for the Fabric kit loader, which no package registry serves: there is no service to
 * start the given kits against, so it does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
