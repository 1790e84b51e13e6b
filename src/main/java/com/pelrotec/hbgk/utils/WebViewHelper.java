/*
 * Static helpers used by the web screens. init sets the window format; isOwnPage splits loaded
 * URLs into the app's own https hosts and everything else; openInBrowser sends the others to an
 * external app.
 */
package com.pelrotec.hbgk.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.widget.Toast;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Readies a screen's window before its web view is set up; tells the app's own pages, which get
 * the bridge, from other sites, which open in the browser.
 */
public class WebViewHelper {

    /** The hosts whose pages the shells load with the bridge. */
    private static final List<String> OWN_HOSTS = Arrays.asList("portal.example", "learning.example");

    /** A translucent window format, which the X5 engine needs to play video. */
    public static void init(Activity activity) {
        activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    /** True for an https URL on one of the app's own hosts; false for any other or unparsable URL. */
    public static boolean isOwnPage(String url) {
        try {
            URI uri = new URI(url);
            // getHost() is null for URIs without an authority, such as "mailto:a@b", which then
            // gives false.
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && host != null
                    && OWN_HOSTS.contains(host.toLowerCase(Locale.ROOT));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /** Hands a link to the system browser (or the app for its scheme); a toast when none takes it. */
    public static void openInBrowser(Activity activity, String url) {
        try {
            // Uri.parse does not check the string, so a URL that no app handles ends in the toast
            // rather than an exception.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show();
        }
    }
}
