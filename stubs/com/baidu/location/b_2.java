// Small stand-in for the Baidu location SDK (com.baidu.location), written for this app over
// Android's LocationManager and Geocoder; called members only.
package com.baidu.location;

/** Listener for location results. */
public abstract class b_2 {

    /** Gets each location result. */
    public abstract void a(BDLocation location);

    /** Diagnostic message; nothing to do here. */
    public void a(int code, int info, String msg) {
    }
}
