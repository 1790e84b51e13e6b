// Small stand-in for the AndPermission library (com.yanzhenjie.permission), written for this app
// from its callers; called members only.
package com.yanzhenjie.permission.j;

import android.content.Context;

/** Runtime permission options; a(...) names the permissions to ask for. */
public class a {

    private final Context context;

    public a(Context context) {
        this.context = context;
    }

    public f a(String... permissions) {
        return new f(context, permissions);
    }
}
