/*
 * Shows the web page named by the launching intent's "url" extra in a WebView, under a title bar
 * that shows the "title" extra when one is given. onCreate reads the extras, binds the views, sets
 * up the title bar and then configures the WebView, clearing its cache and history just before
 * loading the URL. The back button and the system back key step back through the history until the
 * current page matches the start URL. The chrome client moves full-screen video into a separate
 * container in landscape and sends file-chooser requests to an image picker. onActivityResult
 * passes the chosen images back to the page's waiting callback, and pages can recolor the
 * status-bar spacer through the JavaScript bridge "android".
 */
package com.pelrotec.hbgk.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.pelrotec.hbgk.R;
import com.pelrotec.hbgk.dialog.FullHeightDialog;
import com.pelrotec.hbgk.status_utils.StatusBarHelper;
import com.pelrotec.hbgk.utils.AppUtils;
import com.pelrotec.hbgk.utils.WebViewHelper;

import java.io.File;
import java.util.List;

public class WebDetailActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Start URL from the intent. goBackInHistory rewrites it in place to its compared form, so
     * after the first back press it holds that form and not the original string.
     */
    private String url;
    private String title;
    private ImageView backButton;
    private TextView titleView;
    private View statusBarView;

    private LinearLayout customViewContainer;
    /**
     * The full-screen video view while one is shown, otherwise null. onShowCustomView uses it to
     * refuse a second request, and onHideCustomView uses it to tell whether there is anything to
     * remove.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FullHeightDialog loadingDialog;
    private boolean customViewShowing;
    /**
     * Cached in bindViews and used to size the full-screen view 20 px shorter than the screen.
     */
    private int screenHeight;
    private ValueCallback<Uri> uploadMessage;
    /**
     * Holds the page's file-chooser callback from onShowFileChooser until handleImagePickerResult
     * delivers a value and clears it.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    private WebChromeClient chromeClient = new WebChromeClient() {
        // 视屏 播放器全屏
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view can be shown at a time, so a second request is refused by
            // ending it through its own callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customViewShowing = true;
            customView = view;

            // The WebView and the spacer are hidden so the container holds only the video. With a
            // 1920 px screen the view is 1900 px tall.
            webView.setVisibility(View.GONE);
            statusBarView.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    screenHeight - 20);
            customView.setLayoutParams(params);

            customViewContainer.addView(customView);
            customViewCallback = callback;
            // 横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            webView.setVisibility(View.VISIBLE);
            statusBarView.setVisibility(View.VISIBLE);
            // The WebView and the spacer are made visible again even when no custom view was ever
            // shown.
            if (customView == null) {
                return;
            }
            customView.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            // The callback is called before customView is cleared, so the WebView learns that the
            // video has left full screen.
            customViewCallback.onCustomViewHidden();
            customView = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Clearing both flags lets the window lay out below the status bar again once it is
            // back in portrait.
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            super.onHideCustomView();
        }

        //处理JavaScript的对话框
        @Override
        public boolean onJsAlert(WebView webView, String s, String s1, JsResult jsResult) {
            return super.onJsConfirm(null, s, s1, jsResult);
        }

        @Override
        public boolean onJsConfirm(WebView webView, String s, String s1, JsResult jsResult) {
            return super.onJsConfirm(webView, s, s1, jsResult);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true commits the activity to answering this callback later.
            // handleImagePickerResult does that with URIs or with null.
            uploadMessageAboveL = filePathCallback;
            openImagePicker();
            return true;
        }

    };

    private boolean goBackInHistory() {
        WebBackForwardList currentList = webView.copyBackForwardList();
        int listItemCount = currentList.getSize();
        if(currentList != null && listItemCount > 0) {
            if(webView.copyBackForwardList().getCurrentItem() != null) {
                String currentURL = currentList.getCurrentItem().getUrl();
                currentURL = currentURL.startsWith("https") ? currentURL.replace("https", "http") : currentURL;
                if(currentURL.endsWith("/")) {
                    currentURL = currentURL.substring(0, currentURL.length() - 1);
                }
                url = url.startsWith("https") ? url.replace("https", "http") : url;
                if(url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
                if(currentURL.equals(url)) {
                    return true;
                } else {
                    webView.goBack();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Called from setupWebView before loadUrl, so the first page starts with no stored history. If
     * deleting either database throws, the error is printed and ignored.
     */
    private void clearWebCache() {
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearMatches();
        try {
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initTitleBar() {
        // A null or empty title hides the title text but keeps the back button.
        if(TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        }else {
            titleView.setText(title);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no history the back button closes the screen at once. Otherwise
                // goBackInHistory either steps back or reports that the start page is showing.
                if (webView.canGoBack()){
                    boolean stop = goBackInHistory();
                    if (stop){
                        finish();
                    }
                }else {
                    finish();
                }
            }
        });
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if(intent != null) {
            url = intent.getStringExtra("url");
            title = intent.getStringExtra("title");
        }
    }

    /**
     * The spacer is set to the status bar's height, so the content starts below the transparent
     * status bar that onCreate requests.
     */
    private void bindViews() {
        statusBarView = findViewById(R.id.statusBarView);
        webView = findViewById(R.id.webView);
        RelativeLayout frameLayout = findViewById(R.id.loadingContainer);
        customViewContainer = findViewById(R.id.webView_customView);
        backButton = findViewById(R.id.backButton);
        titleView = findViewById(R.id.titleView);
        StatusBarHelper.setLightMode(this,true);
        screenHeight =  AppUtils.getScreenHeight(WebDetailActivity.this);
        int statusbarHeight = AppUtils.getStatusBarHeight(this);
        LinearLayout.LayoutParams footviewsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusbarHeight);
        statusBarView.setLayoutParams(footviewsParams);
    }

    /**
     * Shows the loading dialog when each page starts and dismisses it when the page finishes.
     */
    private class DetailWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView webView, String s) {
            loadingDialog.dismissIfShowing();
            // After each page, the keyboard is kept hidden and the window pans instead of resizing
            // when it opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            loadingDialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.contains("youku://")){
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            // This overload reports failed subresources as well as failed pages, so one page can
            // raise several toasts.
            Toast.makeText(WebDetailActivity.this,"网页加载出错！",Toast.LENGTH_LONG).show();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            return super.shouldInterceptRequest(webView, webResourceRequest);
        }

        // 证书无效时不继续加载
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }

    /**
     * This must run after readIntentExtras and bindViews, because it uses url and webView.
     */
    private void setupWebView() {
        WebViewHelper.init(this);
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportMultipleWindows(false);

        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        // Pages and their resources are always fetched from the network instead of the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setAppCachePath(this.getDir("appcache", MODE_PRIVATE).getPath());
        settings.setDatabasePath(this.getDir("databases", MODE_PRIVATE).getPath());
        settings.setGeolocationDatabasePath(this.getDir("geolocation", MODE_PRIVATE)
                .getPath());
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new DetailWebViewClient());
        webView.setWebChromeClient(chromeClient);
        // Page scripts reach WebJsBridge as window.android. Only its methods marked
        // @JavascriptInterface, here phoneColor, can be called.
        webView.addJavascriptInterface(new WebJsBridge(),"android");
        // The dialog is created before loadUrl because onPageStarted calls show on it.
        loadingDialog = new FullHeightDialog(this,null);
        clearWebCache();
        webView.loadUrl(url);
    }


    /**
     * Opens the gallery with a camera entry, allowing one to nine images shown four per row, with
     * cropping and compression off. The result returns to onActivityResult with request code 188.
     */
    private void openImagePicker() {
        PictureSelectionModel selectionModel = PictureSelector.create(this).openGallery(PictureMimeType.ofImage());
        selectionModel.theme(R.style.picture_default_style);
        selectionModel.maxSelectNum(9);
        selectionModel.minSelectNum(1);
        selectionModel.imageSpanCount(4);
        selectionModel.selectionMode(2);
        selectionModel.previewImage(false);
        selectionModel.previewVideo(false);
        selectionModel.enablePreviewAudio(false);
        selectionModel.isCamera(true);
        selectionModel.isZoomAnim(false);
        selectionModel.enableCrop(false);
        selectionModel.compress(false);
        selectionModel.synOrAsy(true);
        selectionModel.glideOverride(160, 160);
        selectionModel.minimumCompressSize(100);
        selectionModel.f(600);
        selectionModel.forResult(188);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 188 is the request code that openImagePicker passes to forResult. When no callback is
        // waiting, the result is ignored.
        if(requestCode == 188){
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            if (uploadMessage == null &&  uploadMessageAboveL == null)
                return;
            // The Uri[] callback is handled first. The single-Uri callback gets only the first
            // image's path, or null when nothing was chosen.
            if (uploadMessageAboveL != null){
                handleImagePickerResult(requestCode, resultCode, data,selectList);
            }else if (uploadMessage != null){
                if (selectList != null && selectList.size() > 0){
                    uploadMessage.onReceiveValue(Uri.parse(selectList.get(0).getPath()));
                }else {
                    uploadMessage.onReceiveValue(null);
                }
                uploadMessage = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When goBackInHistory has stepped back, the method returns before finish and
        // super.onBackPressed run.
        if (webView.canGoBack()){
            boolean stop = goBackInHistory();
            if (!stop){
                return;
            }
            finish();
        }else {
            finish();
        }
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        // Closes the loading dialog of a page still loading, so its window is not leaked.
        loadingDialog.dismissIfShowing();
        // The WebView is destroyed only after the dialog is dismissed.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen stays on for as long as this activity's window is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTransparentStatusBar(this);
        setContentView(R.layout.webview);
        // The order matters: the extras must be read before setupWebView loads url, and the views
        // must be bound before initTitleBar and setupWebView use them.
        readIntentExtras();
        bindViews();
        initTitleBar();
        setupWebView();
    }

    /**
     * WebView calls bridge methods on a background thread, so phoneColor moves its view changes to
     * the UI thread.
     */
    public class WebJsBridge {

        @JavascriptInterface
        public void phoneColor(final String color) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // "#RRGGBB", "#AARRGGBB" and names such as "white" parse. An unparsable string
                    // such as "#FFF" leaves the spacer and the status icons as they are.
                    try {
                        statusBarView.setBackgroundColor(Color.parseColor(color));
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Only the exact string "#FFFFFF", in any letter case, selects light mode.
                    // "white" or "#FFFFFFFF" paint the spacer white but pass false.
                    if ("#FFFFFF".equalsIgnoreCase(color)){
                        StatusBarHelper.setLightMode(WebDetailActivity.this,true);
                    }else {
                        StatusBarHelper.setLightMode(WebDetailActivity.this,false);
                    }
                }
            });
        }
    }
    /**
     * On RESULT_OK with data and at least one image, each path is turned into a content URI under
     * the authority of the package name plus ".provider". For example, three images give an array
     * of three URIs. Any other outcome delivers null. The callback is cleared afterwards, so a
     * later result is not delivered to it again.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleImagePickerResult(int requestCode, int resultCode, Intent data,List<LocalMedia> selectList) {
        if (requestCode == 188) {
            if (null == uploadMessageAboveL) return;
            if (resultCode == RESULT_OK) {
                if (data != null && selectList.size() > 0) {
                    Uri[] results = new Uri[selectList.size()];
                    for (int i=0;i<selectList.size();i++){
                        File file = new File(selectList.get(i).getPath());
                        Uri imageUri = FileProvider.getUriForFile(this, getPackageName() +".provider" , file);
                        results[i] = imageUri;
                    }
                    uploadMessageAboveL.onReceiveValue(results);
                }else {
                    uploadMessageAboveL.onReceiveValue(null);
                }
            }else {
                uploadMessageAboveL.onReceiveValue(null);
            }
            uploadMessageAboveL = null;
        }
    }
}
