// Small stand-in for the AndPermission library (com.yanzhenjie.permission), written for this app
// from its callers; called members only.
package com.yanzhenjie.permission.runtime.option;

import android.content.Context;

import com.yanzhenjie.permission.runtime.PermissionRequest;

/** Runtime permission options; permission(...) names the permissions to ask for. */
public class RuntimeOption {

    private final Context context;

    public RuntimeOption(Context context) {
        this.context = context;
    }

    public PermissionRequest permission(String... permissions) {
        return new PermissionRequest(context, permissions);
    }
}
