package com.pelrotec.hbgk.utils;

import android.content.Context;

import com.baidu.location.e;

/** Makes the location client the web screens use. */
public class LocationHelper {

    public static e createClient(Context context) {
        return new e(context);
    }
}
