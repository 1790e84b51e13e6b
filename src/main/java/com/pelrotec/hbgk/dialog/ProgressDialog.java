/*
 * Finds the dialog's views once in the constructor and lets the update screen drive them. First it
 * sets the text and the button listener. When the download starts it calls showProgress(), then
 * setMax and setProgress as bytes arrive. Nothing restores the button, so showProgress() is
 * one-way for a dialog instance.
 */
package com.pelrotec.hbgk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrotec.hbgk.R;

/**
 * App-update dialog: the server's message, the new version and an update button. Once the
 * download starts, showProgress() swaps the button for a bar that setMax/setProgress move.
 */
public class ProgressDialog extends Dialog {

    private final TextView titleView;
    private final TextView sizeView;
    private final Button actionButton;
    private final ProgressBar progressBar;
    private final TextView hintView;

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 80% of the display width, e.g. 720 px gives 576 px. Back can still dismiss the dialog,
        // since only outside taps are turned off.
        window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(false);

        titleView = findViewById(R.id.progress_title);
        sizeView = findViewById(R.id.progress_size);
        actionButton = findViewById(R.id.progress_action);
        progressBar = findViewById(R.id.progress_bar);
        hintView = findViewById(R.id.progress_hint);
    }

    /** Shows the server's message in the dialog body (not the window title). */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** Shows the new version. */
    public void setSizeText(String text) {
        sizeView.setText(text);
    }

    public void setActionListener(View.OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }

    /** Hides the update button and shows the download bar. */
    public void showProgress() {
        actionButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.VISIBLE);
    }

    /**
     * Call this before setProgress: ProgressBar clamps progress to the current max, so
     * setProgress(512) under the default max 100 stays at 100 even after setMax(2048).
     */
    public void setMax(int max) {
        progressBar.setMax(max);
    }

    /**
     * The bar fills progress/max, e.g. 512 of 2048 fills a quarter.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
