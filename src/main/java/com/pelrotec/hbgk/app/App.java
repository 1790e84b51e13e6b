/*
 * Keeps the application Context in a static field from onCreate on, so code without a Context of
 * its own can reach one through getContext().
 */
package com.pelrotec.hbgk.app;

import android.app.Application;
import android.content.Context;

/**
 * The application. Screens read its context in static fields, before any of them exists.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
