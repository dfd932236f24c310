// Stand-in for Fabric (not served here): base type of the kits handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {

    /** Name under which Fabric records this kit. */
    public String getIdentifier() {
        // Abstract in Fabric's Kit; here the class name.
        return getClass().getName();
    }
}
