// Small stand-in for the AndPermission library (com.yanzhenjie.permission), written for this app
// from its callers; called members only.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.yanzhenjie.permission.option.Option;

import java.util.List;

/** Entry point: checks permissions and starts requests. */
public class AndPermission {

    /** True when every one of the permissions is granted. */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when one of the permissions is denied for good: not granted, and the activity
     * would no longer show the system's request for it.
     */
    public static boolean hasAlwaysDeniedPermission(Context context, List<String> permissions) {
        if (!(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /** Starts building a request for the given context (an activity). */
    public static Option with(Context context) {
        return new Option(context);
    }
}
