/*
 * Builds a fixed-width, titleless prompt whose views exist from construction on, so setMessage
 * works before or after show(). Both button handlers close the prompt before they call the
 * screen's listener, so a listener that opens the system permission prompt finds this one gone.
 * Screens can set or replace the two listeners at any time before a tap.
 */
package com.pelrotec.hbgk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pelrotec.hbgk.R;

/**
 * Prompt shown before a permission request: a message with cancel and confirm buttons.
 * Either button closes the prompt first, then runs the listener the screen set.
 */
public class ConfirmDialog extends Dialog {

    /** Called with the cancel button when it is tapped. */
    public interface CancelListener {
        void onCancel(View view);
    }

    private final TextView messageView;
    private View.OnClickListener confirmListener;
    private CancelListener cancelListener;

    public ConfirmDialog(Context context, String message) {
        super(context);
        // Views exist from construction on: screens set the message before or after show().
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The width is 80% of the display width, e.g. 1080 px wide gives 864 px.
        window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Back still cancels the prompt, since cancelable stays true, but that path runs neither
        // listener.
        setCanceledOnTouchOutside(false);

        messageView = findViewById(R.id.confirm_message);
        messageView.setText(message);
        findViewById(R.id.confirm_ok).setOnClickListener(v -> {
            // The system's own permission prompt follows, so this one goes away.
            dismissIfShowing();
            if (confirmListener != null) confirmListener.onClick(v);
        });
        findViewById(R.id.confirm_cancel).setOnClickListener(v -> {
            // Some prompts set no cancel listener; cancel still closes them.
            dismissIfShowing();
            if (cancelListener != null) cancelListener.onCancel(v);
        });
    }

    /**
     * Replaces the text given to the constructor.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }

    /**
     * Calling dismiss() only while the dialog is showing lets the buttons and screens close it
     * without checking first.
     */
    public void dismissIfShowing() {
        if (isShowing()) dismiss();
    }
}
