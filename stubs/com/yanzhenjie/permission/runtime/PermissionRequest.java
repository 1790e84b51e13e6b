// Small stand-in for the AndPermission library (com.yanzhenjie.permission), written for this app
// from its callers; called members only.
package com.yanzhenjie.permission.runtime;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.yanzhenjie.permission.Action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** A runtime permission request: asks the system and runs the granted or denied action. */
public class PermissionRequest {

    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    private final Context context;
    private final String[] permissions;
    private Action<List<String>> granted;
    private Action<List<String>> denied;
    private ActivityResultLauncher<String[]> launcher;

    public PermissionRequest(Context context, String[] permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    /** What runs when all permissions are granted. */
    public PermissionRequest onGranted(Action<List<String>> action) {
        this.granted = action;
        return this;
    }

    /** What runs when some permissions are denied; it gets the denied ones. */
    public PermissionRequest onDenied(Action<List<String>> action) {
        this.denied = action;
        return this;
    }

    /** Asks for the permissions not yet granted; runs the granted action at once if none. */
    public void start() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When a permission is still missing, the code below casts the context to
        // ComponentActivity, so any other Context throws ClassCastException here. AndPermission
        // itself accepts any Context, because it asks through an activity of its own.
        if (missing.isEmpty()) {
            if (granted != null) {
                granted.onAction(Arrays.asList(permissions));
            }
            return;
        }
        // The activity's result registry gets the system's answer back without touching the screen.
        ComponentActivity activity = (ComponentActivity) context;
        String key = "com.yanzhenjie.permission#" + NEXT_KEY.getAndIncrement();
        launcher = activity.getActivityResultRegistry().register(key,
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> onResult(missing, result));
        launcher.launch(missing.toArray(new String[0]));
    }

    private void onResult(List<String> asked, Map<String, Boolean> result) {
        launcher.unregister();
        List<String> refused = new ArrayList<>();
        for (String permission : asked) {
            if (!Boolean.TRUE.equals(result.get(permission))) {
                refused.add(permission);
            }
        }
        if (refused.isEmpty()) {
            if (granted != null) {
                granted.onAction(Arrays.asList(permissions));
            }
        } else if (denied != null) {
            denied.onAction(refused);
        }
    }
}
