/*
 * Hosts the portal's start page in a WebView and serves as the native side of its JavaScript
 * bridge: camera and face capture, gallery and multi-image picking, QR scanning, one-shot location
 * fixes, status bar colouring, a prompt sound and app update download. Bridge calls arrive off the
 * UI thread and are mostly turned into messages for messageHandler, which runs dialogs, permission
 * requests and activities on the main thread. Results come back through onActivityResult, keyed by
 * request codes 188, 1100, 1101, 1102 and 1112. Uploaded files and location fixes are reported to
 * the page by evaluating JavaScript functions, using one shared FileBean that is filled,
 * serialized with Gson and then partly cleared. onCreate must run initViews, initLocation and
 * initWebView in that order so that views, the shared bean and the listener exist before the page
 * loads and calls back.
 */
package com.pelrotec.hbgk.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.luck.picture.lib.entity.LocalMedia;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;
import com.tencent.smtt.sdk.CacheManager;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.PermissionRequest;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;
import com.pelrotec.hbgk.R;
import com.pelrotec.hbgk.app.App;
import com.pelrotec.hbgk.bean.FileBean;
import com.pelrotec.hbgk.dialog.ConfirmDialog;
import com.pelrotec.hbgk.dialog.FullHeightDialog;
import com.pelrotec.hbgk.dialog.ProgressDialog;
import com.pelrotec.hbgk.receiver.PhoneStateReceiver;
import com.pelrotec.hbgk.status_utils.StatusBarHelper;
import com.pelrotec.hbgk.utils.AppPrefs;
import com.pelrotec.hbgk.utils.AppUtils;
import com.pelrotec.hbgk.utils.FilePathUtils;
import com.pelrotec.hbgk.utils.LocationHelper;
import com.pelrotec.hbgk.utils.WebViewHelper;
import com.pelrotec.hbgk.utils.compress.ImageCompressor;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the call-state listener so PhoneStateReceiver can hand over an id through
 * onStateChanged; that id decides whether returning to an exam page is reported to the page.
 */
public class NativeWebActivity extends AppCompatActivity implements PhoneStateReceiver.CallStateListener {
    private WebView webView;
    private FullHeightDialog loadingDialog;
    /**
     * Created once in initLocation and reused for every location client, so the same instance can
     * be registered and later unregistered by reference.
     */
    private LocationListener locationListener = null;
    private LocationClient locationClient;
    /**
     * Only uploadHead sets this true; openCamera and openCameraOrPhoto reset it. Result 1102 reads
     * it to decide whether the photo is compressed before upload.
     */
    private boolean isUploadHead = false;
    /**
     * One shared reply object for location and upload callbacks. File name, id, code and message
     * are cleared after each JavaScript reply, but latitude and longitude are never cleared, so
     * later upload replies still carry the last reported position.
     */
    private FileBean fileBean;
    /**
     * Computed once when the class loads, from the first app-specific external files directory for
     * DCIM plus an HBGK subfolder; openCamera2 creates it on demand.
     */
    public static String photoDir = androidx.core.content.ContextCompat.getExternalFilesDirs(App.getContext(),
            Environment.DIRECTORY_DCIM)[0].getAbsolutePath() + File.separator + "HBGK";
    /**
     * Pending callback from the page's file chooser; answered and set back to null in
     * handleMultiPickResult. A second chooser request before the first is answered overwrites it.
     */
    private ValueCallback<Uri[]> filePathCallbacks;
    /**
     * Target path handed to the camera intent; the camera result for 1102 carries no file, so this
     * field is the only link between the request and its result.
     */
    private String photoPath;
    private View titleBar;
    private NativeWebActivity activity;
    private ConfirmDialog confirmDialog;
    /**
     * Time of the last unconsumed back press; a second press within 2000 ms of it finishes the
     * activity.
     */
    private long lastBackTime;
    /**
     * Filled by checkUpdate from the server's attachment id, then read by downloadApk and shown in
     * its error toast.
     */
    private String apkUrl;
    private ProgressDialog updateDialog;
    private LinearLayout rootLayout;
    private View customView;
    /**
     * Cached in initViews; a fullscreen custom view is laid out 20 pixels shorter than this.
     */
    private int screenHeight;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * True while a custom view from the page is shown; onKeyDown checks it on course detail pages
     * to leave fullscreen instead of navigating back.
     */
    private boolean fullScreen;
    /**
     * Set by PageClient.onPageFinished for exam detail URLs and cleared for every other page.
     */
    private boolean examPage = false; //是否是考试页面
    /**
     * Captured in onPause from AppUtils.isAppInBackground, then read in onStart.
     */
    private boolean shouldCount; //回屏是否上报统计
    /**
     * Last id delivered by onStateChanged; when it is non-null at onSaveInstanceState, saveState
     * becomes true and onStart stops calling addCount().
     */
    private Integer pendingId;
    private boolean saveState = false;

    /**
     * Single-Uri counterpart of filePathCallbacks; onActivityResult answers it with the first
     * selected path only when no multi-Uri callback is pending.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Assigned this instance in onCreate; a static reference that outlives nothing on its own and
     * is simply overwritten by the next onCreate.
     */
    public static PhoneStateReceiver.CallStateListener currentActivity;

    /**
     * 处理全屏视频、JS弹窗和文件选择
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {

        // Swaps the WebView for the page's fullscreen view inside rootLayout and locks landscape;
        // the matching undo lives in onHideCustomView and in exitFullScreen.
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view is allowed: a new request while one is showing is refused at
            // once by reporting it hidden to its own callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            fullScreen = true;
            customView = view;
            webView.setVisibility(View.GONE);
            activity.titleBar.setVisibility(View.GONE);
            // Height is screenHeight minus 20, e.g. a 1920-pixel screen gives a 1900-pixel video
            // area at full width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight - 20);
            customView.setLayoutParams(params);
            rootLayout.addView(customView);
            customViewCallback = callback;
            // Forcing landscape causes onConfigurationChanged to add FLAG_FULLSCREEN.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            // Visibility is restored before the null check, so even with no custom view the web
            // view and title bar are shown again.
            fullScreen = false;
            webView.setVisibility(View.VISIBLE);
            activity.titleBar.setVisibility(View.VISIBLE);
            if (customView == null) {
                return;
            }
            customView.setVisibility(View.GONE);
            rootLayout.removeView(customView);
            // The page's callback is told the view is gone before the field is cleared, so the web
            // content can restore its own player state.
            customViewCallback.onCustomViewHidden();
            customView = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Removes the fullscreen bit from the window attributes and the no-limits flag so the
            // portrait layout again leaves room for the status bar.
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attrs);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            super.onHideCustomView();
        }

        @Override
        public boolean onJsAlert(WebView arg0, String arg1, String arg2,
                                 JsResult arg3) {
            return super.onJsConfirm(null, arg1, arg2, arg3);
        }

        @Override
        public boolean onJsConfirm(WebView arg0, String arg1, String arg2, JsResult arg3) {
            return super.onJsConfirm(arg0, arg1, arg2, arg3);
        }

        // Returning true tells the WebView the result will be delivered later through the stored
        // callback, which happens when the picker started by openPhotoPicker returns with request
        // code 188.
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            filePathCallbacks = filePathCallback;
            openPhotoPicker();
            return true;
        }
    };

    /**
     * Shows a full-screen popup offering camera, gallery or cancel; reached through message 10
     * after the page calls openCameraOrPhoto. Choosing camera or gallery leaves the popup open;
     * only cancel or a tap on the blank area dismisses it.
     */
    private void showPopupMenu() {
        //画面布局
        View view = getLayoutInflater().inflate(R.layout.layout_popup_menu, null);
        //popwindow创建
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);

        View backView = view.findViewById(R.id.blankArea);
        Button cancelBtn = view.findViewById(R.id.menu_dismiss);
        TextView camMenu =view.findViewById(R.id.menu_camera);
        TextView photoMenu =view.findViewById(R.id.menu_photo);

        camMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCamera2();
            }
        });
        photoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without read access to storage, an explanation dialog appears first and the
                // runtime request starts only after the user confirms. Once granted, the system
                // picker is opened with request code 1101, which onActivityResult turns into an
                // upload.
                if (!AndPermission.hasPermissions(activity, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                })) {
                    confirmDialog.dismissIfShowing();
                    confirmDialog.show();
                    confirmDialog.setMessage(activity.getString(R.string.req_storage_permission));
                    confirmDialog.setConfirmListener(view12 -> {
                        PermissionRequest permission = AndPermission.with(activity)
                                .runtime()
                                .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
                        permission.onGranted(permissions -> {
                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intent, 1101);
                        });
                        permission.onDenied(permissions -> Toast.makeText(activity, "存储未授权，无法打开相册，请手动授权", Toast.LENGTH_SHORT).show());
                        permission.start();
                    });
                    confirmDialog.setCancelListener(view1 -> confirmDialog.dismissIfShowing());

                }else{
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, 1101);
                }

            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();

            }
        });
        // Tapping the blank area outside the menu items behaves like the cancel button.
        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }
    /**
     * Looks up the web view, the status-bar strip and the root layout, and sizes the strip to the
     * status bar height so phoneColor can paint behind the transparent status bar.
     */
    private void initViews() {
        webView = findViewById(R.id.webView);
        titleBar = findViewById(R.id.blankArea);
        rootLayout = findViewById(R.id.root_layout);

        StatusBarHelper.setLightMode(this, true);
        // Cached here because onShowCustomView needs the height when it lays out the fullscreen
        // view.
        screenHeight = AppUtils.getScreenHeight(this);
        int titleHeight = AppUtils.getStatusBarHeight(this);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleHeight);
        titleBar.setLayoutParams(titleLayoutParams);
        Button backView = findViewById(R.id.btn_back);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Configures the WebView for the portal: JavaScript, DOM storage, geolocation, zoom and
     * autoplay are enabled, and pages are always fetched from the network. It then wires the
     * clients and the bridge and loads the start page.
     */
    private void initWebView() {
        WebViewHelper.init(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);// 图片调整到适合webView大小
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);// 支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAppCacheEnabled(true);//是否使用缓存
        webSettings.setDomStorageEnabled(true);//DOM Storage
        webSettings.setJavaScriptEnabled(true);

        webSettings.setGeolocationEnabled(true);//启用地理定位
        // With LOAD_NO_CACHE every navigation goes to the network even though the app cache is
        // enabled, and clearWebCache below also wipes what earlier runs stored.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        String appCacheDir = getDir("appcache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCacheDir);
        String dbPath = getDir("databases", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(dbPath);
        webSettings.setGeolocationDatabasePath(getDir("geolocation", MODE_PRIVATE).getPath());

        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Compatibility mode lets an HTTPS page load some HTTP subresources instead of blocking
        // them all.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Lets page videos and audio start without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(webChromeClient);
        //注入js脚本
        webView.addJavascriptInterface(new JsBridge(), "android");
        // Must exist before loadUrl, because PageClient.onPageStarted shows this dialog as soon as
        // the first navigation begins.
        loadingDialog = new FullHeightDialog(this, null);
        // Runs before the first load, so the start page is fetched fresh and has no back history
        // behind it.
        clearWebCache();
        //加载网页
        webView.loadUrl("https://portal.example/#");
    }

    /**
     * Opens the in-app gallery for between one and nine images, four per row, with a camera tile
     * and neither cropping nor compression. It is reached only from onShowFileChooser.
     */
    private void openPhotoPicker() {
        // 打开相册选择器，结果在 onActivityResult 的 188 请求码中处理
        com.luck.picture.lib.PictureSelectionModel selectionModel = com.luck.picture.lib.PictureSelector.create(activity)
                .openGallery(com.luck.picture.lib.config.PictureMimeType.ofImage());

        selectionModel.theme(R.style.picture_WeChat_style);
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

    /**
     * Launches the system camera into a new file under photoDir, named by the current time in
     * milliseconds with a .jpg suffix. If camera or write permission is missing, a confirm dialog
     * is shown first and the runtime request runs only after the user confirms.
     */
    private void openCamera2() {
        if (!AndPermission.hasPermissions(activity, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) {
            confirmDialog.dismissIfShowing();
            confirmDialog.show();
            confirmDialog.setMessage(activity.getString(R.string.req_camera_permission));
            // On denial a toast is shown, and if the user has permanently refused, the app's
            // system settings page is opened so the permission can be granted by hand.
            confirmDialog.setConfirmListener(view -> {
                PermissionRequest permission = AndPermission.with(activity)
                        .runtime()
                        .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permission.onGranted(permissions -> {
                    File file = new File(photoDir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // Stored in the field before the camera starts; onActivityResult case 1102
                    // reopens this path, so a later capture that overwrites it changes which file
                    // is uploaded.
                    photoPath = photoDir + File.separator + System.currentTimeMillis() + ".jpg";
                    Intent cameraIntent = AppUtils.getCameraIntent(activity, photoPath);
                    startActivityForResult(cameraIntent, 1102);
                });
                permission.onDenied(permissions -> {
                    Toast.makeText(activity, "相机或存储权限未授权，无法使用拍照，请手动授权", Toast.LENGTH_SHORT).show();
                    if (AndPermission.hasAlwaysDeniedPermission(activity, permissions)) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                });
                permission.start();
            });
            confirmDialog.setCancelListener(view -> confirmDialog.dismissIfShowing());
        } else {
            File file = new File(photoDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            photoPath = photoDir + File.separator + System.currentTimeMillis() + ".jpg";
            Intent cameraIntent = AppUtils.getCameraIntent(activity, photoPath);
            startActivityForResult(cameraIntent, 1102);
        }
    }

    /**
     * Handles the back key by hand and never calls super.onKeyDown, so the branches below decide
     * everything. Back is routed by the current URL: fullscreen course video, exam page, start or
     * login page, then ordinary history.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String url = webView.getUrl();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                // On a course detail page in fullscreen, back only leaves fullscreen and does not
                // navigate.
                if (url.contains("/course/detail") && fullScreen) {//视频页面处理
                    fullScreen = false;
                    exitFullScreen();
                    return false;
                } else if (url.contains("/exam/detail")) {
                    webView.evaluateJavascript("goBack()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                    return false;
                } else if (url.equals("https://portal.example/#") || url.equals("https://portal.example/#/login/index")){
                    if ((System.currentTimeMillis() - lastBackTime) < 2000) {
                        finish();
                        return true;
                    } else {
                        lastBackTime = System.currentTimeMillis();
                        Toast.makeText(activity, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                // Any other page with history steps back one entry in the WebView.
                webView.goBack();
                return false;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                if ((System.currentTimeMillis() - lastBackTime) < 2000) {
                    finish();
                    return true;
                } else {
                    lastBackTime = System.currentTimeMillis();
                    Toast.makeText(activity, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                }
            }
        }
        return false;
    }

    /**
     * Undoes fullscreen like onHideCustomView, but also restores the transparent status bar and
     * shows a toast. It is used by the back key on course pages and by the bridge's phonePortrait,
     * and it never calls the chrome client's super method.
     */
    private void exitFullScreen() {
        fullScreen = false;
        activity.titleBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        // Views are made visible before this check, so a call with no video showing simply reshows
        // the page and title bar.
        if (customView == null) {
            return;
        }

        customView.setVisibility(View.GONE);
        rootLayout.removeView(customView);
        // customViewCallback is set together with customView in onShowCustomView, so it is
        // non-null whenever this line is reached.
        customViewCallback.onCustomViewHidden();
        customView = null;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        StatusBarHelper.setTransparentStatusBar(activity);
        Toast.makeText(activity, "退出全屏", Toast.LENGTH_SHORT).show();
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        activity.getWindow().setAttributes(attrs);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Delivers one fix per getLocation request. It passes the position to the page's
     * androidPosition function, then unregisters itself and stops the client so no further fixes
     * are sent.
     */
    public class LocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix or a server error is ignored, so the loading dialog stays up and the
            // client keeps running until a usable fix arrives or onStop stops it.
            if (location == null || location.getLocType() == BDLocation.TypeServerError) {
                return;
            }
            String addrStr = location.getAddrStr();
            double lon = location.getLongitude();
            double lat = location.getLatitude();
            // Fixes without an address string are skipped, which keeps the client running until
            // one with an address arrives.
            if (!TextUtils.isEmpty(addrStr)) {
                fileBean.setLatitude(lat);
                fileBean.setLongitude(lon);
                Gson gson = new Gson();
                String gsonString = gson.toJson(fileBean);
                // The FileBean serialized by Gson is inserted directly as the argument, so the
                // page receives a plain object literal rather than a string.
                webView.evaluateJavascript("androidPosition(" + gsonString + ")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // Clears the upload fields so they do not appear in the next reply; the
                        // coordinates stay set.
                        fileBean.setFileName(null);
                        fileBean.setFileId(null);
                        fileBean.setCode(null);
                        fileBean.setMsg(null);
                        loadingDialog.dismissIfShowing();
                        locationClient.unRegisterLocationListener(locationListener);
                        locationClient.stop();
                    }
                });
            }

        }

        @Override
        public void onLocDiagnosticMessage(int code, int info, String msg) {
            super.onLocDiagnosticMessage(code, info, msg);
        }
    }

    public class JsBridge {

        /**
         * Packs the arguments into a JSONObject and sends it as message 1104. The handler sends
         * type "1" to Camera2Activity with the given cameraId, and any other type to the system
         * camera. JSONObject.put may throw JSONException, which is what the throws clause passes
         * on to the caller.
         */
        @JavascriptInterface
        public void openCamera(String token, String type, int cameraId) throws Exception {
            JSONObject params = new JSONObject();
            params.put("type",type);
            params.put("cameraId",cameraId);
            params.put("token",token);
            isUploadHead = false;
            // Adds the token to the HTTP client's common headers, so it is sent on every later
            // request, including uploads and downloads. An empty token leaves the headers from
            // earlier calls in place.
            if (!TextUtils.isEmpty(token))
                OkGo.getInstance().addCommonHeaders(new HttpHeaders("ttsxauthtoken", token));
            Message message = Message.obtain();
            message.what=1104;
            message.obj=params;
            messageHandler.sendMessage(message);
        }
        @JavascriptInterface
        public void intentToWebDetail(String url) {
            // 根据字符串跳转页面
            Intent intent = new Intent(activity, WebDetailActivity.class);
            intent.putExtra("url", url);
            activity.startActivity(intent);

        }
        @JavascriptInterface
        public void intentToWebDetail(String url, String title) {
            // 根据字符串跳转页面
            Intent intent = new Intent(activity, WebDetailActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            activity.startActivity(intent);
        }

        /**
         * Returns the stored launch count to the page synchronously.
         */
        @JavascriptInterface
        public int getAppStartNumber(){
            return AppPrefs.getLaunchCount();
        }

        /**
         * Returns the version name from AppUtils synchronously.
         */
        @JavascriptInterface
        public String getAppVersion(){
            return AppUtils.getVersionName(activity);
        }

        /**
         * Returns at once; the fix arrives later through LocationListener calling androidPosition
         * in the page.
         */
        @JavascriptInterface
        public void getLocation() {
            messageHandler.sendEmptyMessage(1103);
        }

        /**
         * Shows the camera-or-gallery popup through message 10; any upload that follows is not
         * compressed, because isUploadHead is false.
         */
        @JavascriptInterface
        public void openCameraOrPhoto(String token) {
            isUploadHead = false;
            if (!TextUtils.isEmpty(token))
                OkGo.getInstance().addCommonHeaders(new HttpHeaders("ttsxauthtoken", token));
            messageHandler.sendEmptyMessage(10);
        }

        /**
         * Sends 1104 with no payload, so the handler goes straight to openCamera2. Result 1102
         * then compresses the photo before upload because isUploadHead is true.
         */
        @JavascriptInterface
        public void uploadHead(String token) {
            isUploadHead = true;
            if (!TextUtils.isEmpty(token))
                OkGo.getInstance().addCommonHeaders(new HttpHeaders("ttsxauthtoken", token));
            messageHandler.sendEmptyMessage(1104);
        }

        /**
         * Lets the page leave fullscreen; exitFullScreen touches views, so it is posted to the UI
         * thread.
         */
        @JavascriptInterface
        public void phonePortrait() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exitFullScreen();
                }
            });
        }

        /**
         * Paints the status-bar strip with a colour from the page and leaves everything unchanged
         * if Color.parseColor rejects the string. Only the exact text #FFFFFF, in any case, turns
         * light mode on; #FFFFFFFF also parses as white but turns it off.
         */
        @JavascriptInterface
        public void phoneColor(final String hexCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        titleBar.setBackgroundColor(Color.parseColor(hexCode));
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    if ("#FFFFFF".equalsIgnoreCase(hexCode)) {
                        StatusBarHelper.setLightMode(activity, true);
                    } else {
                        StatusBarHelper.setLightMode(activity, false);
                    }
                }
            });
        }
        /**
         * Plays the bundled prompt.mp3 with a new MediaPlayer on every call. Each player is
         * released when playback completes, or right away if loading the asset fails.
         */
        @JavascriptInterface
        public void playSound(){
            AssetManager mAm = activity.getAssets();
            MediaPlayer player = new MediaPlayer();
            player.reset();
            try {
                AssetFileDescriptor fileDescriptor = mAm.openFd("prompt.mp3");
                player.reset();
                player.setDataSource(fileDescriptor.getFileDescriptor(),fileDescriptor.getStartOffset(),fileDescriptor.getLength());
                fileDescriptor.close();
                player.setOnCompletionListener(MediaPlayer::release);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepare();
                player.start();

            } catch (IOException e) {
                player.release();
                e.printStackTrace();
            }

        }
        /**
         * Checks camera and read-storage access. If either is missing, message 1113 shows an
         * explanation dialog that requests camera and write-storage access; otherwise message 1114
         * opens the scanner directly.
         */
        @JavascriptInterface
        public void opneQrCode(){
            if (!AndPermission.hasPermissions(activity, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            })){
               messageHandler.sendEmptyMessage(1113);
            }else {
                messageHandler.sendEmptyMessage(1114);
            }

        }

    }

    /**
     * Bound to the looper of the thread that constructed the activity, which is the main thread,
     * so every case runs on the UI thread. Codes: 1104 camera or face capture, 1103 location, 1
     * upload reply, 2 load URL, 1114 scanner, 1113 scanner permission, 10 popup menu.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {
                case 1104: {
                    try {
                        JSONObject obj = (JSONObject) message.obj;
                        // uploadHead sends this message without a payload, which means a plain
                        // photo from the system camera.
                        if (obj == null) {
                            openCamera2();
                            return false;
                        }
                        String type = obj.getString("type");
                        int cameraId = obj.getInt("cameraId");
                        // Type "1" starts face capture with the requested camera; its result comes
                        // back under 1100. Without permission, a dialog asks first and the capture
                        // starts only after the permission is granted.
                        if ("1".equals(type)) {
                            if (AndPermission.hasPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Intent intent = new Intent(activity, Camera2Activity.class);
                                intent.putExtra("cameraId", cameraId);
                                startActivityForResult(intent, 1100);
                                return false;
                            }
                            confirmDialog.dismissIfShowing();
                            confirmDialog.setMessage(activity.getString(R.string.req_face_permission));
                            confirmDialog.show();
                            confirmDialog.setConfirmListener(view -> {
                                PermissionRequest permission = AndPermission.with(activity)
                                        .runtime()
                                        .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                permission.onGranted(permissions -> {
                                    Intent intent = new Intent(activity, Camera2Activity.class);
                                    intent.putExtra("cameraId", cameraId);
                                    startActivityForResult(intent, 1100);
                                });
                                permission.onDenied(permissions -> Toast.makeText(activity, "相机或存储权限未全部授权，人脸识别无法正常使用，请手动授权", Toast.LENGTH_SHORT).show());
                                permission.start();
                            });
                            confirmDialog.setCancelListener(view -> confirmDialog.dismissIfShowing());
                        } else {
                            openCamera2();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

                // If the existing client is idle, the shared listener is registered again and the
                // client started. If there is no client or it is still running, that client is
                // stopped and replaced by a new one, so a repeated getLocation restarts the fix.
                case 1103: {
                    loadingDialog.show();
                    if (locationClient != null && !locationClient.isStarted()) {
                        locationClient.registerLocationListener(locationListener);
                        locationClient.start();
                    } else {
                        if (locationClient != null) {
                            locationClient.stop();
                        }
                        locationClient = LocationHelper.createClient(getApplicationContext());
                        locationClient.registerLocationListener(locationListener);
                        locationClient.start();
                    }
                }
                break;
                // Parses the upload response posted by uploadFile. Code "1" passes the first data
                // entry's id and fileName to getPhoneImg. Any other code passes code and msg
                // instead, and a non-JSON body or missing key ends in the error toast.
                case 1: {
                    loadingDialog.dismissIfShowing();
                    try {
                        Gson gson = new Gson();
                        String string = (String) message.obj;
                        JSONObject jsonObject = new JSONObject(string);
                        String code = jsonObject.getString("code");
                        if ("1".equals(code)) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // A successful response with an empty data array produces no
                            // JavaScript call and no toast.
                            if (jsonArray.length() > 0) {
                                JSONObject fileObj = jsonArray.getJSONObject(0);
                                String fid = fileObj.getString("id");
                                String filename = fileObj.getString("fileName");
                                fileBean.setFileId(fid);
                                fileBean.setFileName(filename);
                                String gsonString = gson.toJson(fileBean);
                                webView.evaluateJavascript("getPhoneImg(" + gsonString + ")", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        fileBean.setFileName(null);
                                        fileBean.setFileId(null);
                                        fileBean.setCode(null);
                                        fileBean.setMsg(null);
                                        Toast.makeText(activity, "上传成功", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            // The failure reply still includes the coordinates left in fileBean,
                            // but no file id or name.
                            String msg = jsonObject.getString("msg");
                            fileBean.setCode(code);
                            fileBean.setMsg(msg);
                            String gsonString = gson.toJson(fileBean);
                            webView.evaluateJavascript("getPhoneImg(" + gsonString + ")", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                    fileBean.setFileName(null);
                                    fileBean.setFileId(null);
                                    fileBean.setCode(null);
                                    fileBean.setMsg(null);
                                }
                            });
                        }
                    } catch (Exception e) {
                        loadingDialog.dismissIfShowing();
                        Toast.makeText(activity, "上传过程中发生异常！" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                break;
                // Loads a URL posted by the QR result handling; failures are swallowed, so nothing
                // is shown to the user.
                case 2: {
                    try {
                        String url = (String) message.obj;
                        webView.loadUrl(url);
                    } catch (Exception e) {
                    }
                }
                break;
                // Scanner settings: beep, vibration, barcode decoding and theme colours; the
                // scanned text returns under request code 1112.
                case 1114: {
                    Intent intent = new Intent(activity, CaptureActivity.class);
                    ZxingConfig config = new ZxingConfig();
                    config.setPlayBeep(true);
                    config.setShake(true);
                    config.setDecodeBarCode(true);
                    config.setReactColor(R.color.colorPrimaryDark);
                    config.setFrameLineColor(R.color.colorPrimaryDark);
                    config.setScanLineColor(R.color.colorPrimaryDark);
                    config.setFullScreenScan(false);

                    intent.putExtra("zxingConfig", config);
                    startActivityForResult(intent, 1112);
                }
                break;
                // Explains the need for the camera, then requests camera and write-storage access;
                // on grant it posts 1114 so the scanner opens the same way as when access already
                // exists.
                case 1113: {
                    confirmDialog.dismissIfShowing();
                    confirmDialog.show();
                    confirmDialog.setMessage(activity.getString(R.string.req_camera_permission2));
                    confirmDialog.setConfirmListener(view -> {
                        PermissionRequest permission = AndPermission.with(activity)
                                .runtime()
                                .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        permission.onGranted(permissions -> {
                            messageHandler.sendEmptyMessage(1114);
                        });
                        permission.onDenied(permissions -> {
                            Toast.makeText(activity, "相机或存储权限未授权，无法使用扫一扫，请手动授权", Toast.LENGTH_SHORT).show();
                            if (AndPermission.hasAlwaysDeniedPermission(activity, permissions)) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            }
                        });
                        permission.start();
                    });
                }
                    break;
                // Opens the camera-or-gallery popup; it continues into default, which only breaks.
                case 10: {
                    showPopupMenu();
                }
                default:break;
            }
            return false;
        }
    });

    /**
     * Pairs with the orientation requests from the fullscreen video code: portrait forces the
     * status bar back, landscape hides it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
            break;

            case Configuration.ORIENTATION_LANDSCAPE: {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            }
            break;
        }
    }

    /**
     * Order matters: the window flags go before super, activity and confirmDialog must be set
     * before anything that shows dialogs, and initLocation must create fileBean and the listener
     * before initWebView loads the page that can call the bridge.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on for as long as this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        StatusBarHelper.setTransparentStatusBar(this);
        setContentView(R.layout.layout_native_webview);
        currentActivity=this;
        try {
            // Requests hardware acceleration for the window; any failure is ignored, so the page
            // still loads.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception ignored) {}
        activity = this;
         confirmDialog = new ConfirmDialog(this, "");
        initViews();
        initLocation();
        initWebView();
    }

    /**
     * WebViewClient主要是处理各种通知和请求事件
     */
    private class PageClient extends WebViewClient{

        /**
         * Hides the loader and records whether the finished page is an exam, sending an explicit
         * broadcast to PhoneStateReceiver when it is. The soft input mode is reset on every page.
         */
        @Override
        public void onPageFinished(WebView webView, String url) {
            loadingDialog.dismissIfShowing();
            // Matches hash routes such as #/exam/detail?id=5; the same route without ?id= does not
            // count as an exam page.
            if (url.contains("#/exam/detail?id=")) {
                examPage = true;
                Intent intent = new Intent(activity, PhoneStateReceiver.class);
                sendBroadcast(intent);
            } else
                examPage = false;
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        /**
         * Shows the loader at the start of each navigation; onPageFinished hides it.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingDialog.show();
        }

        /**
         * Also called for failing subresources such as images or scripts, not only for the main
         * page, so one page can show this toast several times.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
           Toast.makeText(activity,"网页加载出错！",Toast.LENGTH_LONG).show();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Lets the WebView handle URLs containing that scheme itself. Other sites open in the
         * external browser so they never run in the view that carries the bridge, and the app's
         * own pages are loaded here explicitly.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String s) {
            if (s.contains("youku://"))
                return false;
            // 站外链接交给浏览器，不在带桥接的WebView中打开
            if (!WebViewHelper.isOwnPage(s)) {
                WebViewHelper.openInBrowser(activity, s);
                return true;
            }
            webView.loadUrl(s);
            return true;
        }

        /**
         * Every certificate error cancels the request, so a page with an invalid certificate is
         * never shown.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }


    }

    /**
     * Dismisses the loader, deletes the WebView cache directory and databases, detaches both
     * clients and destroys the WebView. After this webView is null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadingDialog.dismissIfShowing();
        File file = CacheManager.getCacheFileBaseDir();
        if (file != null && file.exists() && file.isDirectory()) {
            // Only direct children are deleted; File.delete fails on non-empty folders, so nested
            // folders and the base directory survive if anything is left inside.
            for (File item : file.listFiles()) {
                item.delete();
            }
            file.delete();
        }
        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");
        // Clients are detached before destroy so that no further page callbacks reach this
        // finishing activity.
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
    }

    /**
     * Records whether the app is going to the background, as opposed to another activity of the
     * app covering this one.
     */
    @Override
    protected void onPause() {
        // Read before super.onPause so the state reflects this pause; onStart uses it to decide
        // whether to report the return.
        shouldCount = AppUtils.isAppInBackground(this);
        super.onPause();
    }

    /**
     * Asks the server for the newest version on every onCreate. Code "1" with a non-null data
     * object opens the update dialog, with msg as its title and the version as its size text. A
     * missing or null data object means no update, and network errors are ignored.
     */
    private void checkUpdate() {
        OkGo.<String>post("https://portal.example/APP/sysAppVersionModule/getNewest").tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            String string = response.body();
                            JSONObject object = new JSONObject(string);
                            if ("1".equals(object.getString("code"))) {
                                String msg = object.getString("msg");
                                if (!object.has("data") || object.isNull("data"))
                                    return;
                                JSONObject data = object.getJSONObject("data");
                                String version = data.getString("version");
                                String fid = data.getString("appAttachId");
                                // The download address is built from the attachment id, so an
                                // empty id still produces a request that downloadApk will send.
                                apkUrl = "https://portal.example/API-RESOURCE/webView?fid=" + fid;
                                updateDialog = new ProgressDialog(activity);
                                updateDialog.setTitle(msg);
                                updateDialog.show();
                                updateDialog.setSizeText(version);
                                updateDialog.setActionListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Without write access, the same confirm-then-request flow
                                        // is used. Permanent refusal sends the user to the app's
                                        // settings page, and granting starts the download.
                                        if (!AndPermission.hasPermissions(activity, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        })){
                                            if (confirmDialog!=null && confirmDialog.isShowing())
                                                confirmDialog.dismiss();
                                            confirmDialog.show();
                                            confirmDialog.setMessage(activity.getString(R.string.req_write_permission));
                                            confirmDialog.setConfirmListener(view1 -> {
                                                PermissionRequest permission = AndPermission.with(activity)
                                                        .runtime()
                                                        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                                permission.onGranted(permissions -> downloadApk());
                                                permission.onDenied(permissions -> {
                                                    Toast.makeText(activity, "存储权限未授权，无法进行版本更新，请手动授权", Toast.LENGTH_SHORT).show();
                                                    if (AndPermission.hasAlwaysDeniedPermission(activity, permissions)) {
                                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                                                        startActivity(intent);
                                                    }
                                                });
                                                permission.start();
                                            });
                                            confirmDialog.setCancelListener(view1 -> confirmDialog.dismissIfShowing());
                                        }else {
                                            downloadApk();
                                        }


                                    }
                                });
                            }

                        } catch (Exception e) {
                            Toast.makeText(activity, "更新异常：" + e.fillInStackTrace(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                    }
                });
    }

    /**
     * Downloads the APK into a YGH folder under the app's external DCIM directory, updating the
     * dialog's progress. On success the system installer is opened; on failure the dialog closes
     * and the status code and URL are shown.
     */
    private void downloadApk() {
        String path = androidx.core.content.ContextCompat.getExternalFilesDirs(activity, Environment.DIRECTORY_DCIM)[0]
                .getAbsolutePath() + File.separator + "YGH";
        File pathF = new File(path);
        if (!pathF.exists()) pathF.mkdirs();
        GetRequest<File> fileRequest = OkGo.get(apkUrl).tag(activity);
        fileRequest.execute(new FileCallback(path, System.currentTimeMillis() + ".apk") {

            // Progress sizes are cast to int before they reach the dialog.
            @Override
            public void downloadProgress(Progress progress) {
                super.downloadProgress(progress);
                updateDialog.setMax((int) progress.totalSize);
                updateDialog.setProgress((int) progress.currentSize);
            }

            @Override
            public void onSuccess(Response<File> response) {
                try {
                    updateDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // 给目标应用一个临时授权
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", response.body());
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        boolean b = getPackageManager().canRequestPackageInstalls();
                        if (!b) {
                            //请求安装未知应用来源的权限
                            intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            return;
                        }
                    } else {
                        // On older versions a plain file Uri is handed to the installer.
                        intent.setDataAndType(Uri.fromFile(response.body()), "application/vnd.android.package-archive");
                    }
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, "安装失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onStart(Request<File, ? extends Request> request) {
                updateDialog.showProgress();
            }

            @Override
            public void onError(Response<File> response) {
                super.onError(response);
                updateDialog.dismiss();
                Toast.makeText(activity, "服务异常，状态码：" + response.code() + "\n具体错误：" + response.message() + "\n地址：" + apkUrl, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A non-null id from the call-state receiver at save time sets saveState; nothing shown here
     * sets it back, so addCount stays off for the rest of this instance.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (pendingId != null)
            saveState = true;
        super.onSaveInstanceState(outState);
    }

    /**
     * Example: on an exam page the user presses Home, onPause records shouldCount true, and on
     * return onStart calls the page's addCount(). A dialog or another activity of this app
     * covering the page leaves shouldCount false, so nothing is reported.
     */
    @Override
    protected void onStart() {
        if (examPage && shouldCount && !saveState) {// 离开考试页面后返回时通知网页计数
            webView.evaluateJavascript("addCount()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        }
        super.onStart();
    }

    /**
     * Stopping here means a fix still pending when the app leaves the screen is dropped. The next
     * getLocation finds the client idle, registers the listener again and starts it.
     */
    @Override
    protected void onStop() {
        // 停止定位
        if (locationClient != null) {
            // The listener is unregistered first so a late fix cannot call into the page after the
            // stop.
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
        }
        super.onStop();
    }

    /**
     * Clears the memory and disk cache, back history and find-in-page highlights, then deletes the
     * WebView databases by name. A failed delete is only logged.
     */
    private void clearWebCache(){
        //清理Webview缓存数据库
        webView.clearCache(true);
        // History is cleared before the first load, so back on the start page always falls to the
        // double-press exit rule.
        webView.clearHistory();
        webView.clearMatches();

        try {
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates the shared listener and FileBean, and an initial client that is registered but not
     * started until the page asks for a location. It also starts the update check.
     */
    private void initLocation() {
        locationListener = new LocationListener();
        fileBean = new FileBean();
        // The application context is used so the location client does not hold this activity.
        locationClient = LocationHelper.createClient(getApplicationContext());
        locationClient.registerLocationListener(locationListener);
        checkUpdate();
    }

    /**
     * Receives the id from PhoneStateReceiver; only whether it is null matters, checked in
     * onSaveInstanceState.
     */
    @Override
    public void onStateChanged(Integer integer) {
        pendingId = integer;
    }


    /**
     * Answers the page's multi-file chooser for request 188. A confirmed selection becomes one
     * content Uri per picked file. A cancel, missing data or an empty list answers null, and the
     * callback is always cleared after it has been answered.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleMultiPickResult(int requestCode, int resultCode, Intent data, List<LocalMedia> selectList){
        switch (requestCode) {
            case 188:
                // 图片选择结果回调
                if (filePathCallbacks == null) {
                    return;
                }
                if (resultCode == Activity.RESULT_OK) {
                    // An OK result whose data is null or whose list is empty is answered with
                    // null, the same as a cancel.
                    if (data == null || selectList.size() <= 0) {
                        filePathCallbacks.onReceiveValue(null);
                    } else {
                        Uri[] uris = new Uri[selectList.size()];
                        for (int i = 0; i < selectList.size(); i++) {
                            File file =new File(selectList.get(i).getPath());
                            // Each picked path is turned into a content Uri through FileProvider;
                            // getUriForFile throws if the path lies outside the provider's
                            // configured roots.
                            uris[i] = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                        }
                        filePathCallbacks.onReceiveValue(uris);
                    }
                } else {
                    filePathCallbacks.onReceiveValue(null);
                }
                // Cleared after answering so a later chooser request starts with a fresh callback.
                filePathCallbacks = null;
                break;
        }
    }

    /**
     * Dispatches activity results by request code: 188 page file chooser, 1100 face capture, 1101
     * gallery pick, 1102 system camera, 1112 QR scan. All but 188 and 1112 end in uploadFile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 188) {
            // Parsed even when the result was cancelled; handleMultiPickResult looks at resultCode
            // afterwards.
            List<LocalMedia> selectList = com.luck.picture.lib.PictureSelector.obtainMultipleResult(data);
            // If no chooser callback is waiting, the picked images are dropped.
            if (filePathCallback == null && filePathCallbacks == null) {
                return;
            }
            if (filePathCallbacks != null){
                handleMultiPickResult(requestCode, resultCode, data, selectList);
            }else{
                if (filePathCallback == null) {
                    return;
                }
                // The single-Uri path gets the raw file path parsed as a Uri, not a content Uri,
                // and only the first image.
                if (selectList != null && selectList.size() > 0) {
                    filePathCallback.onReceiveValue(Uri.parse(selectList.get(0).getPath()));
                } else {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = null;
            }

        } else
            switch (requestCode) {
                case 1100: {
                    // A photo result carries the saved file's path and is uploaded. The left
                    // result calls the page's goBackCamera(), and any other result does nothing.
                    if (Camera2Activity.RESULT_PHOTO == resultCode) {
                        if (data != null) {
                            String newPath = data.getStringExtra("filePath");
                            uploadFile(new File(newPath));
                        }
                    } else if (Camera2Activity.RESULT_LEFT == resultCode) {
                        webView.evaluateJavascript("goBackCamera()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Toast.makeText(activity, "已退出人脸识别", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
                case 1101: {
                    // A cancelled pick usually returns no data, so nothing is uploaded.
                    if (data != null) {
                        // 本地相册
                        try {
                            Uri selectedImage = data.getData();
                            // Resolves the picked Uri to a file path, falling back to a content
                            // query; if both return empty, the user sees a toast and nothing is
                            // uploaded.
                            String path = FilePathUtils.getPath(this, selectedImage);
                            if (TextUtils.isEmpty(path))
                                path = FilePathUtils.queryPath(this, selectedImage);
                            if (TextUtils.isEmpty(path)) {
                                Toast.makeText(this, "获取文件失败", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            File file = new File(path);
                            // A path whose file does not exist is skipped without any message.
                            if(file.exists())
                                uploadFile(file);
                        }catch (Exception e){
                            Toast.makeText(activity, "上传图片过程中发生异常", Toast.LENGTH_SHORT).show();

                        }


                    }
                }
                break;
                case 1102: {
                    // 拍照
                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            // Reopens the path saved in openCamera2; any other result code means
                            // the capture was cancelled and the file is not read.
                            File file = new File(photoPath);
                            // Head photos are scaled to at most 1080 by 1920, saved as JPEG at
                            // quality 80 in the public Pictures folder, and the compressed copy is
                            // uploaded. A compression failure shows the error toast and skips the
                            // upload.
                            if (isUploadHead) {
                                ImageCompressor compressor = new ImageCompressor(activity);
                                compressor.setMaxWidth(1080.0F);
                                compressor.setMaxHeight(1920.0F);
                                compressor.setQuality(80);
                                compressor.setCompressFormat(Bitmap.CompressFormat.JPEG);
                                compressor.setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES).getAbsolutePath());
                                file = compressor.compressToFile(file);
                            }
                            uploadFile(file);
                        } catch (Exception e) {
                            Toast.makeText(activity, "上传图片过程中发生异常", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
                case 1112: {
                    //处理扫码结果
                    if (resultCode == RESULT_OK) {
                        // Accepted scans must be one of the app's own pages and contain one of
                        // four route or flag markers; anything else counts as an invalid code.
                        if (data != null) {
                            String content = data.getStringExtra("codedContent");
                            if (TextUtils.isEmpty(content)) {
                                Toast.makeText(this, "扫码内容为空", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (!WebViewHelper.isOwnPage(content) ||
                                    (!content.contains("/required/qrOffDetai") &&
                                    !content.contains("/required/offDetail") &&
                                    !content.contains("ttsxFlag") &&
                                    !content.contains("/required/faceRecognition")) ) {
                                Toast.makeText(this, "无效的二维码", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Offline-detail routes get a phone marker appended, e.g. content
                            // ending in /required/offDetail?id=3 becomes
                            // /required/offDetail?id=3&phone=hbgk. Face recognition and flag links
                            // are loaded unchanged.
                            if (content.contains("/required/offDetail") ||
                                    content.contains("/required/qrOffDetai")  )
                                content = content + "&" + "phone=hbgk";
                            // Loading goes through message 2, the same path the handler uses for
                            // every URL load.
                            Message msg = Message.obtain();
                            msg.obj = content;
                            msg.what = 2;
                            messageHandler.sendMessage(msg);
                        }
                    }
                }
                break;
            }
    }

    /**
     * Posts the file as the multipart field "file" and passes the response body to message 1,
     * which reports it to the page through getPhoneImg. A null or missing file makes this a no-op.
     */
    private void uploadFile(File file) {
        if (file != null && file.exists()) {

            // Tagged with this activity; the common headers added by bridge calls carry the user's
            // token on this request.
            PostRequest postRequest = OkGo.post("https://portal.example/API-RESOURCE/upload/uploadFile").tag(this);
            postRequest.params("file", file);
            postRequest.isMultipart(true).execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    // The body is handed to the handler rather than parsed here, so
                    // evaluateJavascript and the toasts always run on the main thread.
                    Message message = Message.obtain();
                    message.obj = response.body();
                    message.what = 1;
                    messageHandler.sendMessage(message);
                }

                @Override
                public void onError(Response<String> response) {
                    // On error the user sees the HTTP code and exception, and the page gets no
                    // getPhoneImg call.
                    String error = "上传失败：" + response.code()
                            + "\n" + response.getException();
                    Toast.makeText(NativeWebActivity.this, error, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onStart(Request<String, ? extends Request> request) {
                    // The shared loading dialog is reused with an upload message while the request
                    // runs.
                    loadingDialog.setMessage("上传中，请稍候...");
                    loadingDialog.show();
                }

                @Override
                public void onFinish() {
                    // Restores the default loading text so the next page load does not show the
                    // upload message, then hides the dialog; message 1 may already have dismissed
                    // it.
                    loadingDialog.setMessage("加载中...");
                    loadingDialog.dismissIfShowing();
                }
            });
        }
    }
}
