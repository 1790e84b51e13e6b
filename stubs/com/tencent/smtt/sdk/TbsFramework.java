// A plain stand-in for the X5 engine's installer (TbsFramework), written for this app; only the
// members the app calls. The licence of this stand-in always refuses (see DynamicInstallManager).
package com.tencent.smtt.sdk;

import android.content.Context;

public final class TbsFramework {

    // Application context kept for the installer.
    private static Context appContext;

    private TbsFramework() {
    }

    public static void setUp(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }

    /** The application context given to setUp, or null before setUp. */
    public static Context getContext() {
        return appContext;
    }
}
