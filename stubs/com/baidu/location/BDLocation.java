// Small stand-in for the Baidu location SDK (com.baidu.location), written for this app over
// Android's LocationManager and Geocoder; called members only.
package com.baidu.location;

/** One location result handed to the listeners. */
public class BDLocation {

    /** Result type of a fix from the GPS provider. */
    static final int TypeGpsLocation = 61;
    /** Result type of a fix from the network provider. */
    static final int TypeNetWorkLocation = 161;
    /** Result type when no fix could be had. */
    public static final int TypeServerError = 167;

    private final double latitude;
    private final double longitude;
    private final String address;
    private final int type;

    public BDLocation(double latitude, double longitude, String address, int type) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.type = type;
    }

    /** Latitude. */
    public double getLatitude() {
        return latitude;
    }

    /** Result type: 61 GPS, 161 network, 167 none. */
    public int getLocType() {
        return type;
    }

    /** Address line, or null when none is known. */
    public String getAddrStr() {
        return address;
    }

    /** Longitude. */
    public double getLongitude() {
        return longitude;
    }
}
