package com.pelrotec.hbgk.utils;

import android.app.Activity;
import android.graphics.PixelFormat;

/** Readies a screen's window before its web view is set up. */
public class WebViewHelper {

    /** A translucent window format, which the X5 engine needs to play video. */
    public static void init(Activity activity) {
        activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }
}
