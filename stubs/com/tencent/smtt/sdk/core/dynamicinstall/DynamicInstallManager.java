// A plain stand-in for the X5 engine's installer (DynamicInstallManager), written for this app;
// only the members the app calls. Its licence always refuses: needUpdateLicense() returns true,
// and no key or setting changes that. It cannot fetch an engine here, so startInstall() fails.
package com.tencent.smtt.sdk.core.dynamicinstall;

import android.content.Context;

import com.tencent.smtt.sdk.ProgressListener;
import com.tencent.smtt.sdk.TbsFramework;

public class DynamicInstallManager {

    private final Context context;
    private ProgressListener listener;

    public DynamicInstallManager(Context context) {
        // Falls back to the context kept by TbsFramework.setUp.
        this.context = context != null ? context.getApplicationContext() : TbsFramework.getContext();
    }

    /** The licence check: this stand-in always refuses, so an update is always needed. */
    public boolean needUpdateLicense() {
        return true;
    }

    public void registerListener(ProgressListener listener) {
        this.listener = listener;
    }

    /** No engine can be fetched here: the registered listener is told the install failed. */
    public void startInstall() {
        ProgressListener l = listener;
        if (l == null) {
            return;
        }
        l.onFailed(ProgressListener.INIT_URL_EMPTY,
                "no X5 engine download available" + (context == null ? "" : " for " + context.getPackageName()));
    }
}
