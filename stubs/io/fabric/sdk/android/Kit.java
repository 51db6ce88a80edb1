// Stand-in for Fabric's Kit (io.fabric.sdk.android), which no registry serves: a plain stand-in.
package io.fabric.sdk.android;

public abstract class Kit {
}
