// Small stand-in for the AndPermission library (com.yanzhenjie.permission), written for this app
// from its callers; called members only.
package com.yanzhenjie.permission.i;

import android.content.Context;

/** Options for one context; a() picks runtime permissions. */
public class a {

    private final Context context;

    public a(Context context) {
        this.context = context;
    }

    public com.yanzhenjie.permission.j.a a() {
        return new com.yanzhenjie.permission.j.a(context);
    }
}
