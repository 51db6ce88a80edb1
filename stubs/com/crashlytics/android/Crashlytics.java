// Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: a plain
// stand-in Kit. Nothing is reported.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
