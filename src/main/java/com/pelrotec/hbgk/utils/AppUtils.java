/*
 * Static helpers that each take the caller's Context and read system state on every call, with
 * nothing cached.
 */
package com.pelrotec.hbgk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

/**
 * Screen and package facts the screens need, the system camera intent, and whether the app has
 * left the foreground.
 */
public class AppUtils {

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The system's status bar height in pixels, 0 when the system does not define it. */
    public static int getStatusBarHeight(Context context) {
        // The dimension is looked up by name in the platform's resources; an id of 0 means no such
        // resource, which gives 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** versionName from the manifest, or null when the package cannot be read. */
    public static String getVersionName(Context context) {
        try {
            // For example a manifest versionName "2.1.0" is returned as that string; versionName
            // itself may also be null when the manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The system camera, writing its picture to path through the app's FileProvider. */
    public static Intent getCameraIntent(Context context, String path) {
        // The authority is the package name plus ".fileprovider", and it must match a provider
        // declared in the manifest. getUriForFile throws IllegalArgumentException when path lies
        // outside that provider's configured roots.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grant flags let the camera app write to the content Uri, which the camera needs
        // because it cannot open the file by path.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /** True when this app's process is no longer in the foreground. */
    public static boolean isAppInBackground(Context context) {
        // Unknown states count as foreground: no ActivityManager, no process list, or no entry for
        // this package all give false.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Only the process named exactly as the package is checked; any importance other than
            // IMPORTANCE_FOREGROUND, such as visible or cached, counts as background.
            if (packageName.equals(info.processName)) {
                return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
