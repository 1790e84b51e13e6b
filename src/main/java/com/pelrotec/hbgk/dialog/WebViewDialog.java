/*
 * Loads the given HTML string into an embedded WebView and puts it in an 85%-wide window that back
 * and outside taps cannot close. The buttons do not dismiss on their own, so the listeners the
 * screen sets must close the dialog or move on.
 */
package com.pelrotec.hbgk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import com.pelrotec.hbgk.R;

/**
 * The agreement the splash shows: its HTML text in a WebView, with agree and disagree
 * buttons. Only the buttons close it; back and outside taps do nothing.
 */
public class WebViewDialog extends Dialog {

    public WebViewDialog(Context context, String text) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_webview);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        WebView webView = findViewById(R.id.webview_content);
        // With a null base URL the text has no page address, so relative links and image paths in
        // it have nothing to resolve against.
        webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
    }

    /**
     * Until a listener is set the button does nothing, and with cancelable false the dialog then
     * stays open.
     */
    public void setConfirmListener(View.OnClickListener listener) {
        findViewById(R.id.webview_confirm).setOnClickListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        findViewById(R.id.webview_cancel).setOnClickListener(listener);
    }
}
