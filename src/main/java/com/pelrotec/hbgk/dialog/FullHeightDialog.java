/*
 * Fills the whole window with a spinner and one message line. setMessage can change the text while
 * the dialog is showing, and dismissIfShowing lets callers end it without checking whether it is
 * open.
 */
package com.pelrotec.hbgk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pelrotec.hbgk.R;

/**
 * Loading dialog over the whole screen: a spinner and a message, shown while a page loads,
 * a location is sought or a file uploads. A null or empty message shows "加载中...".
 */
public class FullHeightDialog extends Dialog {

    private static final String DEFAULT_MESSAGE = "加载中...";

    private final TextView messageView;

    public FullHeightDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Back still closes it, so a page that never finishes does not lock the screen.
        setCanceledOnTouchOutside(false);

        messageView = findViewById(R.id.loading_message);
        setMessage(message);
    }

    public void setMessage(String message) {
        // For example setMessage(null) and setMessage("") both show DEFAULT_MESSAGE, while "上传中"
        // is shown as given.
        messageView.setText(TextUtils.isEmpty(message) ? DEFAULT_MESSAGE : message);
    }

    public void dismissIfShowing() {
        if (isShowing()) dismiss();
    }
}
