/*
 * Registers a call-state listener on the application's TelephonyManager the first time a broadcast
 * arrives. The manager and listener are kept in static fields so that later broadcasts do not
 * register again. Each call-state change is passed to whatever screen
 * NativeWebActivity.currentActivity holds at that moment, and is dropped when none does.
 */
package com.pelrotec.hbgk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelrotec.hbgk.ui.NativeWebActivity;

/**
 * Started by an explicit broadcast when an exam page has loaded. From then on it follows the
 * phone's call state and tells the screen in NativeWebActivity.currentActivity: the call state
 * while a call rings or is taken, null when the line is idle again.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    /** Implemented by the web screens. */
    public interface CallStateListener {
        void onStateChanged(Integer pendingId);
    }

    // One listener for the process, on the application's TelephonyManager.
    private static PhoneStateListener listener;
    private static TelephonyManager telephony;

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // When the manager is the one already registered, the listener is not added a second time,
        // so each state change is reported once.
        if (tm == null || tm == telephony) {
            return;
        }
        PhoneStateListener callListener = new CallListener();
        try {
            tm.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            // READ_PHONE_STATE not granted: nothing to follow; a later exam page tries again.
            return;
        }
        // The fields are set only after listen() has succeeded, so a failed attempt leaves
        // telephony unset and the next broadcast tries again.
        listener = callListener;
        telephony = tm;
    }

    private static class CallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            CallStateListener screen = NativeWebActivity.currentActivity;
            if (screen == null) {
                return;
            }
            // For example CALL_STATE_RINGING arrives as Integer 1 and CALL_STATE_OFFHOOK as 2,
            // while CALL_STATE_IDLE arrives as null.
            screen.onStateChanged(state == TelephonyManager.CALL_STATE_IDLE ? null : Integer.valueOf(state));
        }
    }
}
