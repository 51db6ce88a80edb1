// Stand-in for Fabric (io.fabric.sdk.android), the crash-reporting host, which no registry
// serves: a plain stand-in. Nothing is reported.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
