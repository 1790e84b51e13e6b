// Small stand-in for the Baidu location SDK (com.baidu.location), written for this app over
// Android's LocationManager and Geocoder; called members only.
package com.baidu.location;

/** Listener for location results. */
public abstract class BDAbstractLocationListener {

    /** Gets each location result. */
    public abstract void onReceiveLocation(BDLocation location);

    /** Diagnostic message; nothing to do here. */
    public void onLocDiagnosticMessage(int code, int info, String msg) {
    }
}
