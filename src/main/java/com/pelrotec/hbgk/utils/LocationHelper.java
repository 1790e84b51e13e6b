/*
 * Creates a new location-library LocationClient for the given Context on each call; callers
 * configure and start it.
 */
package com.pelrotec.hbgk.utils;

import android.content.Context;

import com.baidu.location.LocationClient;

/** Makes the location client the web screens use. */
public class LocationHelper {

    public static LocationClient createClient(Context context) {
        return new LocationClient(context);
    }
}
