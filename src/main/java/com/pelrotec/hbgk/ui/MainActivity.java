/*
 * Hosts the web learning app in one WebView and serves the page's native requests through a
 * JavaScript bridge registered as "android". Bridge calls pass UI work to the main thread, either
 * by posting a Message to handler (location, camera or face capture, QR scanning, the photo menu,
 * loading a scanned page) or through runOnUiThread. Results of the launched activities return
 * through onActivityResult, keyed by request code. Captured or picked images go to uploadFile,
 * whose response comes back through handler and reaches the page as JSON via getPhoneImg. The
 * shared fileBean carries location and upload results into page callbacks and is reset after each
 * one, while the lifecycle callbacks manage fullscreen video, exam-page background tracking and
 * WebView teardown.
 */
package com.pelrotec.hbgk.ui;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CacheManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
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
 * Implements CallStateListener so PhoneStateReceiver can report a pending id through
 * onStateChanged; that id later decides whether onStart notifies the exam page.
 */
public class MainActivity extends AppCompatActivity implements PhoneStateReceiver.CallStateListener {
    //是否需要压缩上传的头像
    private boolean uploadHeadMode = false;

    /**
     * Single-Uri chooser callback set by openFileChooser; onActivityResult case 188 delivers the
     * first selected image and then clears it, so each chooser gets exactly one value.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Multi-Uri chooser callback set by onShowFileChooser; dispatchMultiResult delivers the
     * selected URIs, or null, and then clears it.
     */
    private ValueCallback<Uri[]> filePathCallbacks;

    /**
     * Created once in initLocation and reused for every register and unregister call, so
     * unregistering always refers to the same instance that was registered.
     */
    private LocationListener locationListener = null;
    /**
     * Created in initLocation and replaced in handler case 1103 when it is already running, so it
     * always holds the client the listener was last registered on.
     */
    private LocationClient locationClient;
    //是否在考试页面
    private boolean isExamPage = false;

    /**
     * Sized to the status bar height in initViews so the page sits below the transparent status
     * bar; hidden while fullscreen video is shown and recoloured by phoneColor.
     */
    private View statusBarView;
    private WebView webView;
    private LinearLayout rootLayout;

    /**
     * Non-null only while a custom (fullscreen) view is attached to rootLayout; both
     * onHideCustomView and exitFullScreen use it as the guard for teardown.
     */
    private View fullScreenView;
    /**
     * Kept from onShowCustomView so the page's player can be told when fullscreen ends, whether by
     * the WebView, the back key or the bridge.
     */
    private IX5WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Also read by onKeyDown, which only treats the back key as "leave fullscreen" on course
     * detail pages while this is true.
     */
    private boolean inFullScreen;

    /**
     * Created only when checkUpdate gets a newer version, and downloadApk reads it, so a download
     * can only start after that dialog exists.
     */
    private ProgressDialog updateDialog;
    /**
     * Shared by page loads, location lookups and uploads; each flow shows it and dismisses it on
     * completion, and it is created in initWebView before the first load.
     */
    private FullHeightDialog loadingDialog;

    /**
     * Resolved when the class is first loaded, using App.getContext(), from the first external
     * DCIM files directory plus "HBGK"; takePhoto writes camera images here.
     */
    public static String SAVE_DIR = ContextCompat.getExternalFilesDirs(App.getContext(), Environment.DIRECTORY_DCIM)[0].getAbsolutePath() + File.separator + "HBGK";

    /**
     * One dialog serves every permission prompt; each prompt dismisses it, shows it again and
     * rebinds its listeners, so only the listeners bound last take effect.
     */
    private ConfirmDialog permissionDialog;

    private MainActivity context;

    /**
     * Set by checkUpdate from the reported attachment id; downloadApk fetches it and includes it
     * in its error toast.
     */
    private String apkUrl;
    /**
     * Captured in onPause from AppUtils.isAppInBackground and read by onStart to decide whether to
     * notify the exam page.
     */
    private boolean wasPaused;

    /**
     * Created in initLocation and reused: location fixes fill latitude and longitude, uploads fill
     * file id, name, code and message, and the page callbacks reset the non-location fields.
     */
    private FileBean fileBean;
    /**
     * Time of the last back press that did not exit; a second press within 2000 ms finishes the
     * activity.
     */
    private long lastBackTime;
    /**
     * Measured once in initViews and used to size the fullscreen video view.
     */
    private int screenHeight;

    //是否已记录页面状态
    private boolean stateSaved = false;

    /**
     * Absolute target path of the latest camera capture; takePhoto sets it before launching, and
     * request 1102 reads it when the photo comes back.
     */
    private String cameraImagePath;
    /**
     * Last value reported by PhoneStateReceiver; onSaveInstanceState marks the page state as saved
     * only while it is non-null.
     */
    private Integer pendingId;

    @Override
    public void onStateChanged(Integer pendingId) {
        // Stored only; the effect appears later in onSaveInstanceState and onStart.
        this.pendingId = pendingId;
    }

    /**
     * Receives fixes from LocationClient for the page's getLocation request and delivers at most
     * one usable fix per lookup before detaching itself.
     */
    public class LocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Null results and server errors are ignored without dismissing loadingDialog, so the
            // lookup keeps running until a fix arrives or onStop stops the client.
            if (bdLocation != null && bdLocation.getLocType() != BDLocation.TypeServerError) {
                String addr = bdLocation.getAddrStr();
                double longitude = bdLocation.getLongitude(); //获取经度
                double latitude = bdLocation.getLatitude(); //获取纬度
                // A fix without an address string is also skipped, so the page only ever receives
                // coordinates that came with a resolved address.
                if (!TextUtils.isEmpty(addr)) {
                    fileBean.setLatitude(latitude);
                    fileBean.setLongitude(longitude);

                    // The whole fileBean is serialised, so the page's androidPosition receives the
                    // coordinates together with whatever other fields the bean holds at that
                    // moment.
                    Gson gson = new Gson();
                    String json = gson.toJson(fileBean);
                    webView.evaluateJavascript("androidPosition(" + json + ")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // Clears the upload fields once the page has handled the call;
                            // latitude and longitude stay set and also travel in later getPhoneImg
                            // payloads.
                            fileBean.setFileName(null);
                            fileBean.setFileId(null);
                            fileBean.setCode(null);
                            fileBean.setMsg(null);

                            loadingDialog.dismissIfShowing();
                            // Makes the lookup one-shot: after the first delivered fix the
                            // listener is removed and the client stopped, and handler case 1103
                            // registers it again for the next request.
                            locationClient.unRegisterLocationListener(locationListener);
                            locationClient.stop();
                        }
                    });
                }
            }
        }

        @Override
        public void onLocDiagnosticMessage(int i, int i1, String s) {
            super.onLocDiagnosticMessage(i, i1, s);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 保持常亮状态
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        StatusBarHelper.setTransparentStatusBar(this);

        setContentView(R.layout.activity_main);
        // Stores this activity in NativeWebActivity's static currentActivity field, which keeps
        // the reference until something else overwrites it.
        NativeWebActivity.currentActivity = this;
        // Enables hardware acceleration for the window; any exception is ignored and setup
        // continues without it.
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception e) {
        }
        // Must be assigned before initLocation, because checkUpdate's callbacks and the permission
        // prompts use context.
        this.context = this;
        // Order matters: initViews finds webView and creates permissionDialog, initLocation
        // creates fileBean and the listener that bridge calls depend on, and initWebView loads the
        // page last, after which the page can call the bridge.
        initViews();
        initLocation();
        initWebView();
    }

    private void initViews() {
        webView = findViewById(R.id.webView);
        statusBarView = findViewById(R.id.vw_window);
        rootLayout = findViewById(R.id.rootLayout);

        // Starts with dark status bar icons; phoneColor later switches between the two modes based
        // on the page's colour.
        StatusBarHelper.setLightMode(this, true);
        screenHeight = AppUtils.getScreenHeight(this);
        int statusBarHeight = AppUtils.getStatusBarHeight(this);

        // Gives the placeholder view exactly the status bar height, so on a device with a 72-pixel
        // status bar the web content begins 72 pixels down.
        LinearLayout.LayoutParams statusBarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusBarView.setLayoutParams(statusBarLayoutParams);
        // The message is empty here; each permission prompt sets its own text when it shows the
        // dialog.
        permissionDialog = new ConfirmDialog(this, "");


        // The native menu button opens the same photo menu that the page can open through
        // openCameraOrPhoto.
        Button showMenuBtn = findViewById(R.id.btnShowMenu);
        showMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu();
            }
        });
    }

    private void initWebView() {
        // Applies WebViewHelper's global setup before this WebView's own settings are changed.
        WebViewHelper.init(this);
        WebSettings settings = webView.getSettings();

        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);//适应分辨率
        settings.setLoadWithOverviewMode(true);

        //设置可以支持缩放
        settings.setSupportZoom(true);

        //设置是否开启缩放按钮,默认为false,不开启
        settings.setBuiltInZoomControls(true);

        //不支持多窗口
        settings.setSupportMultipleWindows(false);

        // The app cache is on and unlimited, but the LOAD_NO_CACHE mode set below makes every load
        // go to the network.
        settings.setAppCacheEnabled(true);//开启

        //开启DOM storage API功能
        settings.setDomStorageEnabled(true);

        //开启JavaScript支持
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);

        // Together with clearWebCache before the first load, this keeps each session from showing
        // stale pages.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);

        //设置应用缓存路径
        settings.setAppCachePath(this.getDir("appcache", MODE_PRIVATE).getPath());

        //设置数据库缓存路径
        settings.setDatabasePath(this.getDir("databases", MODE_PRIVATE).getPath());
        //设置Geolocation缓存
        settings.setGeolocationDatabasePath(this.getDir("geolocation", MODE_PRIVATE).getPath());
        // Plugins load only on demand.
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        //允许JS打开新的窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //支持自动播放
        settings.setMediaPlaybackRequiresUserGesture(false);

        // PageClient handles navigation, SSL and loading state; chromeClient handles fullscreen
        // video and the file chooser, and the bridge is added next.
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(chromeClient);
        //暴露接口
        webView.addJavascriptInterface(new JsBridge(), "android");
        // Must be created before the loadUrl below, because PageClient.onPageStarted shows it as
        // soon as loading begins.
        loadingDialog = new FullHeightDialog(this, null);

        //清理缓存
        clearWebCache();

        //导入网页
        webView.loadUrl("https://learning.example/#");
    }

    /**
     * Built during construction, before onCreate, but its callbacks read context, webView and
     * rootLayout only when the WebView calls them, which is after onCreate.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(null, url, message, result);
        }

        /**
         * Js中调用confirm函数，产生的对话框
         */
        @Override
        public boolean onJsConfirm(WebView arg0, String arg1, String arg2,
                                   JsResult arg3) {
            return super.onJsConfirm(arg0, arg1, arg2, arg3);
        }

        /**
         * 退出全屏
         */
        @Override
        public void onHideCustomView() {
            // The WebView and status bar are restored before the null check, so a hide with no
            // custom view still leaves the normal layout visible.
            inFullScreen = false;
            webView.setVisibility(View.VISIBLE);
            context.statusBarView.setVisibility(View.VISIBLE);
            if (fullScreenView == null)
                return;
            fullScreenView.setVisibility(View.GONE);
            // Detaches the video view, tells the player that fullscreen has ended, goes back to
            // portrait and clears the fullscreen window flags; unlike exitFullScreen, it neither
            // resets the status bar transparency nor shows a toast.
            rootLayout.removeView(fullScreenView);
            customViewCallback.onCustomViewHidden();
            fullScreenView = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams attrs = context.getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            context.getWindow().setAttributes(attrs);
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            super.onHideCustomView();
        }

        /**
         * 全屏
         */
        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {

            // Only one custom view is allowed at a time; a second request is refused by telling
            // its callback it is already hidden.
            if (fullScreenView != null) {
                callback.onCustomViewHidden();
                return;
            }
            inFullScreen = true;
            fullScreenView = view;
            webView.setVisibility(View.GONE);
            context.statusBarView.setVisibility(View.GONE);
            // The video view gets the portrait screen height minus 20 pixels, so a 1920-pixel
            // screen gives a 1900-pixel view, added under the hidden WebView.
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight - 20);
            fullScreenView.setLayoutParams(layoutParam);
            rootLayout.addView(fullScreenView);
            customViewCallback = callback;
            // Switching to landscape triggers onConfigurationChanged, which sets FLAG_FULLSCREEN
            // so the status bar is hidden too.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            super.onShowCustomView(view, callback);

        }

        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning true tells the WebView the app will deliver the chosen files later through
            // this callback, which onActivityResult does for request 188.
            filePathCallbacks = valueCallback;
            //调起上传
            openPictureSelector();
            return true;
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            // Older WebView entry point with a single-Uri callback; it uses the same picture
            // selector and request code.
            uploadCallback = uploadFile;
            openPictureSelector();
        }
    };

    /**
     * 开启资源管理器，图片选择器
     */
    private void openPictureSelector() {
        // Opens an image-only gallery that allows 1 to 9 images in a 4-column grid with a camera
        // tile, and no preview, crop or compression, so the original files are returned.
        PictureSelector instance = PictureSelector.create(context);
        PictureSelectionModel selectionModel = instance.openGallery(PictureMimeType.ofImage());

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
        //结果通过 onActivityResult 的 188 返回
        selectionModel.forResult(188);
    }

    /**
     * Routes every launched activity's result by request code: 188 is the web file chooser, 1102
     * the camera, 1101 the gallery pick, 1100 face capture and 1112 the QR scanner.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            //网页文件选择
            case 188:
                // Read before the callback check; it is used as the list of chosen images by both
                // callback styles.
                List<LocalMedia> select = PictureSelector.obtainMultipleResult(data);
                // With no chooser waiting, the selection has nowhere to go and is dropped.
                if (uploadCallback == null && filePathCallbacks == null) {
                    return;
                }

                if (data != null && resultCode == RESULT_OK) {
                    data.getData();
                }
                //适配 5.0 的回调 当回调不为空 并且 5.0 以上手机 走这里
                if (filePathCallbacks != null) {
                    //5.0以上的回调方式
                    dispatchMultiResult(requestCode, resultCode, data, select);
                } else if (uploadCallback != null) {
                    //5.0以下的回调方式
                    if (select != null && select.size() > 0) {
                        // The legacy callback gets only the first selected image, as a Uri parsed
                        // from its file path; a cancel or empty selection delivers null.
                        uploadCallback.onReceiveValue(Uri.parse(select.get(0).getPath()));
                    } else {
                        uploadCallback.onReceiveValue(null);
                    }
                    uploadCallback = null;
                }
                break;

            //拍照选择
            case 1102:
                // A cancelled capture does nothing, and the file at cameraImagePath is never
                // created.
                if (resultCode == RESULT_OK) {
                    try {
                        File file = new File(cameraImagePath);
                        // In head-upload mode the photo is shrunk to fit within 1080x1920 as 80%
                        // quality JPEG in the public Pictures folder, and the compressed copy, not
                        // the original, is uploaded.
                        if (uploadHeadMode) {
                            ImageCompressor compressor = new ImageCompressor(context);
                            compressor.setMaxWidth(1080.0F);
                            compressor.setMaxHeight(1920.0F);
                            compressor.setQuality(80);
                            compressor.setCompressFormat(Bitmap.CompressFormat.JPEG);
                            compressor.setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                            file = compressor.compressToFile(file);

                        }
                        uploadFile(file);
                    } catch (Exception e) {
                        // Any failure while compressing or starting the upload ends in a toast,
                        // with nothing sent to the page.
                        Toast.makeText(context, "上传图片过程中发生异常", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            //相册选择
            case 1101:
                // A null Intent means the gallery pick was cancelled, and nothing happens.
                if (data != null) {
                    try {
                        Uri uri = data.getData();
                        // Two strategies resolve a content Uri to a file path; if both return
                        // empty, the user is told and the upload is skipped.
                        String realFilePath = FilePathUtils.getPath(this, uri);
                        //尝试另外一种方式获取文件路径
                        if (TextUtils.isEmpty(realFilePath)) {
                            realFilePath = FilePathUtils.queryPath(this, uri);
                            if (TextUtils.isEmpty(realFilePath)) {
                                Toast.makeText(this, "获取文件失败", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        File file = new File(realFilePath);
                        // A resolved path whose file is missing is skipped without any message.
                        if (file.exists()) {
                            uploadFile(file);
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, "上传图片过程中发生异常", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            //人脸识别
            case 1100:
                // Face capture either returns a photo path to upload or reports that the user
                // left, in which case the page's goBackCamera is called; any other result code is
                // ignored.
                if (Camera2Activity.RESULT_PHOTO == resultCode) {
                    if (null != data) {
                        String filePath = data.getStringExtra("filePath");
                        uploadFile(new File(filePath));
                    }

                } else if (Camera2Activity.RESULT_LEFT == resultCode) {
                    webView.evaluateJavascript("goBackCamera()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Toast.makeText(context, "已退出人脸识别", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;

            //二维码扫码结果
            case 1112:
                // A scan is accepted only when WebViewHelper recognises it as an own page and it
                // contains one of four route markers; anything else is reported as an invalid
                // code.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String content = data.getStringExtra("codedContent");
                        if (TextUtils.isEmpty(content)) {
                            Toast.makeText(this, "扫码内容为空", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (WebViewHelper.isOwnPage(content) && (content.contains("/required/qrOffDetai") || content.contains("/required/offDetail") || content.contains("ttsxFlag") || content.contains("/required/faceRecognition"))) {
                            // Detail links get "&phone=hbgk" appended, so a scan of
                            // ".../required/offDetail?id=5" is loaded as
                            // ".../required/offDetail?id=5&phone=hbgk".
                            if (content.contains("/required/offDetail") || content.contains("/required/qrOffDetai")) {
                                content = content + "&phone=hbgk";
                            }
                            // The page is loaded through handler message 2 rather than here.
                            Message message = Message.obtain();
                            message.obj = content;
                            message.what = 2;
                            this.handler.sendMessage(message);
                        } else {
                            Toast.makeText(this, "无效的二维码", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;

        }
    }

    /**
     * Methods the page calls as window.android; UI work is passed on through handler or
     * runOnUiThread instead of being done directly.
     */
    public class JsBridge {
        /**
         * 获取手机位置信息
         */
        @JavascriptInterface
        public void getLocation() {
            // Starts a one-shot location lookup in handler case 1103; the result comes back to the
            // page through androidPosition.
            handler.sendEmptyMessage(1103);
        }

        /**
         * 开启相机（人脸识别）
         *
         * @param token    js登录成功后的token
         * @param fileType 类型，"1" 为人脸识别相机，其他为拍照
         */
        @JavascriptInterface
        public void openCamera(String token, String fileType, int cameraId) throws Exception {
            // Packs the arguments for handler case 1104, which launches face capture for type "1"
            // and an ordinary photo for anything else; put can throw JSONException, which is
            // declared.
            JSONObject params = new JSONObject();
            params.put("type", fileType);
            params.put("cameraId", cameraId);
            params.put("token", token);
            // Turns off head mode so the camera result for request 1102 is uploaded without
            // compression.
            uploadHeadMode = false;
            if (!TextUtils.isEmpty(token)) {
                // Adds the token to OkGo's common headers, so later requests such as uploadFile
                // send it; an empty token leaves any existing header as it was.
                OkGo.getInstance().addCommonHeaders(new HttpHeaders("ttsxauthtoken", token));
            }
            Message message = Message.obtain();
            message.what = 1104;
            message.obj = params;
            handler.sendMessage(message);
        }

        /**
         * @param token    token
         */
        @JavascriptInterface
        public void uploadHead(String token ) {
            // Head mode makes the camera result for request 1102 compressed before upload.
            uploadHeadMode = true;
            if (!TextUtils.isEmpty(token)) {
                OkGo.getInstance().addCommonHeaders(new HttpHeaders("ttsxauthtoken", token));
            }
            takePhoto();
        }

        @JavascriptInterface
        public void openCameraOrPhoto(String token) {
            uploadHeadMode = false;
            if (!TextUtils.isEmpty(token)) {
                OkGo.getInstance().addCommonHeaders(new HttpHeaders("ttsxauthtoken", token));
            }
            // Message 10 opens the native photo menu (camera or gallery) on the main thread.
            handler.sendEmptyMessage(10);
        }

        /**
         * 扫一扫
         */
        @JavascriptInterface
        public void opneQrCode() {
            //检查权限
            boolean permissionGranted = AndPermission.hasPermissions(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE});
            // Without both permissions the prompt (1113) is shown first, and it posts 1114 to open
            // the scanner once they are granted.
            if (!permissionGranted) {
                handler.sendEmptyMessage(1113);
            } else {
                handler.sendEmptyMessage(1114);
            }
        }

        /**
         * 将状态栏背景设为h5传入的颜色，白色时使用深色状态栏文字。
         *
         * @param color 颜色值
         */
        @JavascriptInterface
        public void phoneColor(final String color) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An unparseable colour throws IllegalArgumentException and the method
                        // returns, leaving both the background and the icon mode unchanged.
                        statusBarView.setBackgroundColor(Color.parseColor(color));
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Only an exact "#FFFFFF" in any letter case selects dark icons, so "#ffffff"
                    // gets dark icons, while "white" parses to the same background but gets light
                    // icons.
                    if ("#FFFFFF".equalsIgnoreCase(color)) {
                        StatusBarHelper.setLightMode(context, true);
                    } else {
                        StatusBarHelper.setLightMode(context, false);
                    }
                }
            });
        }

        /**
         * 切换手机屏幕方向(默认竖屏)
         */
        @JavascriptInterface
        public void phonePortrait() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The same exit path the back key uses on course detail pages.
                    exitFullScreen();
                }
            });
        }

        /**
         * 获取APP启动次数
         *
         * @return APP的启动次数
         */
        @JavascriptInterface
        public int getAppStartNumber() {
            // Returns the stored launch count from AppPrefs.
            return AppPrefs.getLaunchCount();
        }

        /**
         * 获取APP版本号
         *
         * @return APP的版本号
         */
        @JavascriptInterface
        public String getAppVersion() {
            return AppUtils.getVersionName(context);
        }

        @JavascriptInterface
        public void intentToWebDetail(String webUrl) {
            // Opens WebDetailActivity with only a url extra; the overload below also passes a
            // title.
            Intent intent = new Intent(context, WebDetailActivity.class);
            intent.putExtra("url", webUrl);
            context.startActivity(intent);
        }

        @JavascriptInterface
        public void intentToWebDetail(String webUrl, String title) {
            Intent intent = new Intent(context, WebDetailActivity.class);
            intent.putExtra("url", webUrl);
            intent.putExtra("title", title);
            context.startActivity(intent);
        }

        /**
         * 播放提示音
         */
        @JavascriptInterface
        public void playSound() {
            AssetManager manager = context.getAssets();
            // A new player is built per call; the completion listener releases it after playback,
            // and the IOException path releases it at once, so each call cleans up its own player.
            final MediaPlayer player = new MediaPlayer();
            player.reset();

            try {
                //获取asset文件夹下面的音频文件。
                AssetFileDescriptor assetFileDescriptor = manager.openFd("prompt.mp3");
                player.reset();
                player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                // The descriptor can be closed once the player has its data source.
                assetFileDescriptor.close();
                player.setOnCompletionListener(MediaPlayer::release);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepare runs synchronously, so start can be called right after it.
                player.prepare();
                player.start();
            } catch (IOException e) {
                player.release();
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles only the back key's ACTION_DOWN and returns true only when it finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String url = webView.getUrl();

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            //安卓返回键
            if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                //课程详情页全屏时，点击返回键，将网页切换成竖屏。
                if (url.contains("/course/detail") && inFullScreen) {
                    inFullScreen = false;
                    exitFullScreen();
                    return false;
                } else if (url.contains("/exam/detail")) {
                    webView.evaluateJavascript("goBack()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });
                    return false;
                } else if (url.equals("https://learning.example/#") || url.equals("https://learning.example/#/login/index")) {
                    // Double-press exit: a press at t followed by one at t+1500 ms finishes the
                    // activity, while one at t+2500 ms only restarts the window and shows the
                    // toast again.
                    if (System.currentTimeMillis() - lastBackTime < 2000) {
                        finish();
                        return true;
                    } else {
                        lastBackTime = System.currentTimeMillis();
                        Toast.makeText(context, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                    }

                    return false;
                } else {
                    webView.goBack();
                    return false;
                }
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                // With no history to go back through, the same double-press rule applies on any
                // page.
                if (System.currentTimeMillis() - lastBackTime < 2000) {
                    finish();
                    return true;
                } else {
                    lastBackTime = System.currentTimeMillis();
                    Toast.makeText(context, "再按一次退出应用", Toast.LENGTH_SHORT).show();
                }

            }
        }
        return false;
    }

    /**
     * 退出全屏
     */
    private void exitFullScreen() {
        // The WebView and status bar are restored before the null check, so calling this with no
        // video in fullscreen still resets the layout.
        inFullScreen = false;
        context.statusBarView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        if (fullScreenView == null)
            return;
        fullScreenView.setVisibility(View.GONE);
        rootLayout.removeView(fullScreenView);
        // Tells the page's player that fullscreen ended, so its own state matches the portrait
        // layout restored here.
        customViewCallback.onCustomViewHidden();
        fullScreenView = null;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Also resets the transparent status bar and shows a toast, which the WebView-driven
        // onHideCustomView does not.
        StatusBarHelper.setTransparentStatusBar(context);
        Toast.makeText(context, "退出全屏", Toast.LENGTH_SHORT).show();

        WindowManager.LayoutParams attrs = context.getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context.getWindow().setAttributes(attrs);
        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    protected void onPause() {
        //检查app是否后台运行。
        wasPaused = AppUtils.isAppInBackground(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the window in step with orientation: portrait forces the status bar on, landscape
        // hides it for fullscreen video.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                //	竖屏（默认）
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                //	横屏
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Marks the state as saved only while a pendingId has been reported; once set, onStart no
        // longer calls addCount.
        if (pendingId != null) {
            stateSaved = true;
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onStart() {
        //考试页面从后台切回时通知网页
        if (isExamPage && wasPaused && !stateSaved) {
            webView.evaluateJavascript("addCount()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        }


        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stops any running lookup while the activity is not visible; the next getLocation
        // restarts it through handler case 1103.
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Deletes the top-level entries of the X5 cache directory and the directory itself, plus
        // the WebView databases.
        super.onDestroy();
        loadingDialog.dismissIfShowing();
        // 清除缓存
        File cacheFileBaseDir = CacheManager.getCacheFileBaseDir();
        if (cacheFileBaseDir != null && cacheFileBaseDir.exists() && cacheFileBaseDir.isDirectory()) {
            File[] children = cacheFileBaseDir.listFiles();
            for (File f : children) {
                f.delete();
            }
            cacheFileBaseDir.delete();
        }
        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");

        webView.stopLoading();
        // The clients are detached before destroy so no callback reaches this activity during
        // teardown; webView is null afterwards.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
    }

    private class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links containing the youku scheme are left to the WebView itself.
            if (url.contains("youku://")) {
                return false;
            }
            //站外链接交给浏览器，不在带桥接的WebView中打开
            if (!WebViewHelper.isOwnPage(url)) {
                // Pages that WebViewHelper does not recognise as own pages open outside, so only
                // own pages load in the WebView that has the bridge.
                WebViewHelper.openInBrowser(context, url);
                return true;
            }
            // Own pages are loaded explicitly, and returning true stops the WebView from loading
            // them a second time.
            view.loadUrl(url);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            WebResourceResponse webResourceResponse;
            webResourceResponse = super.shouldInterceptRequest(webView, webResourceRequest);
            return webResourceResponse;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Every reported load error gives the same toast; loading is not retried.
            Toast.makeText(context, "网页加载出错！", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            //证书校验失败时不继续加载
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state that onPageStarted began.
            loadingDialog.dismissIfShowing();

            // Exam detail pages set isExamPage, which onStart checks, and send an explicit
            // broadcast to PhoneStateReceiver; every other page clears the flag.
            if (url.contains("#/exam/detail?id=")) {
                //正在考试
                isExamPage = true;

                //启动电话监听广播。
                Intent intent = new Intent(context, PhoneStateReceiver.class);
                sendBroadcast(intent);

            } else {
                isExamPage = false;
            }

            //打开软键盘不遮挡内容
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            // Loading is shown from start to finish for every page, including the ones that
            // shouldOverrideUrlLoading loads.
            loadingDialog.show();
        }
    }

    /**
     * 检查版本信息。
     */
    private void checkUpdate() {
        // Asks the server for the newest app version at startup; a network error is ignored, and
        // only a "1" code with non-null data shows the update dialog.
        OkGo.<String>post("https://learning.example/APP/sysAppVersionModule/getNewest")
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            String result = response.body();
                            JSONObject jb = new JSONObject(result);
                            String code = jb.getString("code");
                            if ("1".equals(code)) {
                                String msg = jb.getString("msg");
                                // A missing or null data field means there is no update, and no
                                // dialog is shown.
                                if (jb.has("data") && !jb.isNull("data")) {
                                    JSONObject data = jb.getJSONObject("data");
                                    String version = data.getString("version");
                                    String appAttachId = data.getString("appAttachId");
                                    // The download URL is built from the attachment id, so an
                                    // appAttachId of "abc" gives a URL ending in fid=abc.
                                    apkUrl = "https://learning.example/API-RESOURCE/webView?fid=" + appAttachId;

                                    updateDialog = new ProgressDialog(context);
                                    updateDialog.setTitle(msg);
                                    updateDialog.show();
                                    updateDialog.setSizeText(version);
                                    updateDialog.setActionListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Downloads at once if storage write permission is
                                            // granted; otherwise shows the shared prompt, and its
                                            // confirm button requests the permission.
                                            boolean permissionGranted = AndPermission.hasPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                                            if (permissionGranted) {
                                                downloadApk();
                                            } else {
                                                permissionDialog.dismissIfShowing();
                                                permissionDialog.show();
                                                permissionDialog.setMessage(context.getString(R.string.permission_storage_update));
                                                permissionDialog.setConfirmListener(view -> {
                                                    PermissionRequest permission = AndPermission.with(context)
                                                            .runtime()
                                                            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                                    permission.onGranted(permissions -> downloadApk());
                                                    // A denial shows a toast, and if the user also chose
                                                    // never to be asked again, opens the app's system
                                                    // settings page so it can be granted by hand.
                                                    permission.onDenied(permissions -> {
                                                        Toast.makeText(context, "存储权限未授权，无法进行版本更新，请手动授权", Toast.LENGTH_SHORT).show();
                                                        if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                                                            startActivity(intent);
                                                        }

                                                    });
                                                    permission.start();
                                                });
                                                permissionDialog.setCancelListener(view -> {
                                                    permissionDialog.dismissIfShowing();
                                                });
                                            }
                                        }
                                    });
                                }

                            }
                        } catch (Exception e) {
                            // A malformed response or missing field ends in a toast naming the
                            // exception.
                            Toast.makeText(context, "更新异常：" + e.fillInStackTrace(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * 下载apk
     */
    private void downloadApk() {
        // Saves to a "YGH" folder under the first external DCIM files directory, named by the
        // current time in milliseconds, so each download gets a new file.
        String targetFolder = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_DCIM)[0].getAbsolutePath() + File.separator + "YGH";
        File file = new File(targetFolder);

        if (!file.exists()) {
            file.mkdirs();
        }
        OkGo.<File>get(apkUrl)
                .tag(context)
                .execute(new FileCallback(targetFolder, System.currentTimeMillis() + ".apk") {
                    @Override
                    public void downloadProgress(Progress progress) {
                        super.downloadProgress(progress);
                        // Byte counts from OkGo drive the progress bar, cast to int.
                        updateDialog.setMax((int) progress.totalSize);
                        updateDialog.setProgress((int) progress.currentSize);
                    }

                    @Override
                    public void onStart(Request<File, ? extends Request> request) {
                        // Switches the update dialog from the prompt to the progress bar.
                        updateDialog.showProgress();
                    }

                    @Override
                    public void onSuccess(Response<File> response) {
                        try {
                            updateDialog.dismiss();
                            //设置自带的安装APP界面
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri;
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// 24

                                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", response.body());
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setDataAndType(uri, "application/vnd.android.package-archive");

                            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 26

                                boolean haveInstallPermission = getPackageManager().canRequestPackageInstalls();
                                if (!haveInstallPermission) {
                                    Intent intent2 = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent2);
                                    return;
                                }
                            } else {
                                // Older versions pass the file URI directly.
                                intent.setDataAndType(Uri.fromFile(response.body()), "application/vnd.android.package-archive");
                            }


                            startActivity(intent);

                        } catch (Exception e) {
                            Toast.makeText(context, "安装失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Response<File> response) {
                        super.onError(response);
                        // The dialog is closed and the toast shows the HTTP code, the message and
                        // the URL that was tried.
                        updateDialog.dismiss();
                        Toast.makeText(context, "服务异常，状态码：" + response.code() + "\n具体错误：" + response.message() + "\n地址：" + apkUrl, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Built during construction on the main thread, so its messages run on the main looper; codes:
     * 1 upload response, 2 load a URL, 10 photo menu, 1103 location, 1104 camera or face capture,
     * 1113 scan permission prompt, 1114 open scanner.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Parses the upload response from uploadFile; on code "1" the first entry's id and
                // file name go to the page through getPhoneImg, and an empty data array sends
                // nothing.
                case 1://上传图片 ，h5中的头像上传。
                    loadingDialog.dismissIfShowing();
                    try {
                        Gson gson = new Gson();
                        String str = (String) msg.obj;
                        JSONObject jb = new JSONObject(str);
                        String code = jb.getString("code");
                        if ("1".equals(code)) {
                            JSONArray data = jb.getJSONArray("data");
                            if (data.length() > 0) {
                                //文件id
                                JSONObject fileObj = data.getJSONObject(0);
                                String fileid = fileObj.getString("id");
                                String fileName = fileObj.getString("fileName");
                                fileBean.setFileId(fileid);
                                fileBean.setFileName(fileName);
                                // The payload also carries any latitude and longitude left in
                                // fileBean from an earlier location fix.
                                String json = gson.toJson(fileBean);
                                webView.evaluateJavascript("getPhoneImg(" + json + ")", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        // The reset runs only after the page has handled
                                        // getPhoneImg, so the serialised values are never cleared
                                        // too early.
                                        fileBean.setFileName(null);
                                        fileBean.setFileId(null);
                                        fileBean.setCode(null);
                                        fileBean.setMsg(null);
                                        Toast.makeText(context, "上传成功", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            // Failure codes go to the page as code and message through the same
                            // getPhoneImg call, followed by a toast with the server's message.
                            final String errorMsg = jb.getString("msg");

                            fileBean.setCode(code);
                            fileBean.setMsg(errorMsg);
                            String json = gson.toJson(fileBean);

                            webView.evaluateJavascript("getPhoneImg(" + json + ")", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String o) {
                                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                                    fileBean.setFileName(null);
                                    fileBean.setFileId(null);
                                    fileBean.setCode(null);
                                    fileBean.setMsg(null);
                                }
                            });
                        }

                    } catch (Exception e) {
                        // A malformed response body ends in a toast; the page is not called.
                        loadingDialog.dismissIfShowing();
                        Toast.makeText(context, "上传过程中发生异常！" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                    break;
                // An existing idle client is restarted; a missing or still-running client is
                // stopped and replaced, and the listener is registered again in both cases because
                // it detaches itself after each fix.
                case 1103://获取手机位置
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
                    break;
                case 2:
                    try {
                        // The scanned URL has already been checked in onActivityResult; any
                        // failure while loading is ignored.
                        String content = (String) msg.obj;
                        webView.loadUrl(content);
                    } catch (Exception e) {
                    }

                    break;
                // Opens the scanner with beep, vibration and barcode decoding enabled and
                // accent-coloured frame lines; the result comes back as request 1112.
                case 1114:
                    //扫一扫
                    Intent mapIntent = new Intent(context, CaptureActivity.class);
                    ZxingConfig config = new ZxingConfig();
                    config.setPlayBeep(true);
                    config.setShake(true);
                    config.setDecodeBarCode(true);
                    config.setReactColor(R.color.colorAccent);
                    config.setFrameLineColor(R.color.colorAccent);
                    config.setScanLineColor(R.color.colorAccent);
                    config.setFullScreenScan(false);
                    mapIntent.putExtra("zxingConfig", config);
                    startActivityForResult(mapIntent, 1112);
                    break;
                case 1113:
                    //扫一扫前申请相机和存储权限
                    permissionDialog.dismissIfShowing();
                    permissionDialog.show();
                    permissionDialog.setMessage(context.getString(R.string.permission_qr_scan));
                    permissionDialog.setConfirmListener(view -> {
                        PermissionRequest permission = AndPermission.with(context)
                                .runtime()
                                .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
                        // After a grant the scanner opens through the same 1114 message, so both
                        // paths use the same configuration.
                        permission.onGranted(permissions -> handler.sendEmptyMessage(1114));
                        permission.onDenied(permissions -> {
                            Toast.makeText(context, "相机或存储权限未授权，无法使用扫一扫，请手动授权", Toast.LENGTH_SHORT).show();
                            if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(settingsIntent);
                            }
                        });
                        permission.start();
                    });
                    break;
                case 1104://人脸识别或拍照
                    try {
                        JSONObject params = (JSONObject) msg.obj;
                        String type = params.getString("type");
                        int cameraId = params.getInt("cameraId");
                        // Type "1" opens face capture with the page's camera id, once camera and
                        // storage write permission are granted, with the result on request 1100;
                        // any other type takes an ordinary photo through takePhoto.
                        if ("1".equals(type)) {
                            if (AndPermission.hasPermissions(context, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Intent faceIntent = new Intent(context, Camera2Activity.class);
                                faceIntent.putExtra("cameraId", cameraId);
                                startActivityForResult(faceIntent, 1100);
                                // Returns directly after launching, with the same result as break.
                                return false;
                            }
                            permissionDialog.dismissIfShowing();
                            permissionDialog.setMessage(context.getString(R.string.permission_face_camera));
                            permissionDialog.show();
                            permissionDialog.setConfirmListener(view -> {
                                PermissionRequest permission = AndPermission.with(context)
                                        .runtime()
                                        .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                permission.onGranted(permissions -> {
                                    Intent cameraIntent = new Intent(context, Camera2Activity.class);
                                    cameraIntent.putExtra("cameraId", cameraId);
                                    startActivityForResult(cameraIntent, 1100);
                                });
                                permission.onDenied(permissions -> Toast.makeText(context, "摄像头或存储权限未全部授权，人脸识别功能无法正常使用，请手动授权", Toast.LENGTH_SHORT).show());
                                permission.start();
                            });
                            permissionDialog.setCancelListener(view -> permissionDialog.dismissIfShowing());
                        } else {
                            takePhoto();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Opens the photo menu from the page's openCameraOrPhoto.
                case 10:
                    showPopupMenu();
                    break;
            }
            return false;
        }
    });

    /**
     * Prepares shared location state: the listener and fileBean must exist before any bridge call,
     * and the client is registered here but started only by handler case 1103; the update check
     * also starts from here.
     */
    private void initLocation() {
        locationListener = new LocationListener();
        fileBean = new FileBean();
        locationClient = LocationHelper.createClient(getApplicationContext());
        locationClient.registerLocationListener(locationListener);
        checkUpdate();
    }

    /**
     * Turns the selected images into content URIs for the multi-file chooser, or null on cancel or
     * empty selection, and then clears the callback so the next chooser request can be answered.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void dispatchMultiResult(int requestCode,
                                     int resultCode, Intent data, List<LocalMedia> result) {
        switch (requestCode) {
            case 188:
                if (null != filePathCallbacks) {
                    if (resultCode == RESULT_OK) {

                        if (data != null && result.size() > 0) {
                            Uri[] results = new Uri[result.size()];
                            for (int i = 0; i < result.size(); i++) {
                                File file = new File(result.get(i).getPath());
                                // Each path becomes a FileProvider content URI under package name
                                // + ".fileprovider", so the WebView can read the file it did not
                                // create.
                                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                                results[i] = uri;
                            }
                            filePathCallbacks.onReceiveValue(results);
                        } else {
                            filePathCallbacks.onReceiveValue(null);
                        }
                    } else {
                        filePathCallbacks.onReceiveValue(null);
                    }
                    filePathCallbacks = null;
                }
                break;

        }
    }

    /**
     * 自定义的弹出框
     */
    private void showPopupMenu() {
        // Shows a full-window popup with camera and gallery items; the cancel button or a tap on
        // the backdrop view closes it.
        View contentView = getLayoutInflater().inflate(R.layout.layout_popup, null);
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
        // 设置按钮点击事件
        View window = contentView.findViewById(R.id.vw_window);
        Button btnSelectCancel = contentView.findViewById(R.id.btn_select_Cancel);
        TextView item1 = contentView.findViewById(R.id.tv_item_1);
        TextView item2 = contentView.findViewById(R.id.tv_item_2);
        item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera item uses the current uploadHeadMode, which openCameraOrPhoto has set
                // to false.
                takePhoto();
            }
        });
        item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery opens immediately if storage read permission is granted, and
                // otherwise after the shared prompt, with the result returned as request 1101.
                boolean granted = AndPermission.hasPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
                if (granted) {
                    //选择相册
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, 1101);
                } else {
                    permissionDialog.dismissIfShowing();
                    permissionDialog.show();
                    permissionDialog.setMessage(context.getString(R.string.permission_album_open));
                    permissionDialog.setConfirmListener(view -> {
                        PermissionRequest permission = AndPermission.with(context)
                                .runtime()
                                .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
                        permission.onGranted(permissions -> {
                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intent, 1101);
                        });
                        permission.onDenied(permissions -> {
                            Toast.makeText(context, "存储未授权，无法打开相册，请手动授权", Toast.LENGTH_SHORT).show();
                        });
                        permission.start();
                    });
                    permissionDialog.setCancelListener(view -> {
                        permissionDialog.dismissIfShowing();
                    });
                }
            }
        });
        btnSelectCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * 上传文件
     */
    private void uploadFile(File fileToUpload) {

        // A null or missing file is ignored without a message; otherwise the file is posted as a
        // multipart "file" field, with any token header set by the bridge.
        if (fileToUpload != null && fileToUpload.exists()) {
            PostRequest postRequest = OkGo.<String>post("https://learning.example/API-RESOURCE/upload/uploadFile")
                    .tag(this)
                    .params("file", fileToUpload)
                    .isMultipart(true);

            postRequest
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            //切换到主线程处理
                            Message message = Message.obtain();
                            // The raw response body goes to handler case 1, which parses it and
                            // calls the page on the main thread.
                            message.obj = response.body();
                            message.what = 1;
                            handler.sendMessage(message);
                        }

                        @Override
                        public void onError(Response<String> response) {
                            Throwable e = response.getException();
                            // Network or server failures show the HTTP code and exception in a
                            // long toast; the page is not told.
                            String msg = "上传失败：" + response.code() + "\n" + e;
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onStart(Request<String, ? extends Request> request) {
                            // Reuses the page-loading dialog with upload text; onFinish puts back
                            // the default loading text so later page loads show it.
                            loadingDialog.setMessage("上传中，请稍候...");
                            loadingDialog.show();
                        }

                        @Override
                        public void onFinish() {
                            loadingDialog.setMessage("加载中...");
                            loadingDialog.dismissIfShowing();
                        }
                    });
        }
    }

    /**
     * 清除WebView缓存、历史和缓存数据库
     */
    private void clearWebCache() {
        // Clears the disk cache as well, plus history and find-in-page matches, before the first
        // load.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearMatches();
        try {
            // Deleting the WebView databases can throw; that is logged and ignored so the first
            // page still loads.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拍照选择头像
     */
    private void takePhoto() {
        // Needs both camera and storage write permission; without them it shows the shared prompt
        // and retries after the grant.
        boolean granted = AndPermission.hasPermissions(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        if (granted) {
            File SaveFolder = new File(SAVE_DIR);
            if (!SaveFolder.exists()) {
                SaveFolder.mkdirs();
            }
            //带有路径的名称
            cameraImagePath = SAVE_DIR + File.separator + System.currentTimeMillis() + ".jpg";
            Intent intent = AppUtils.getCameraIntent(context, cameraImagePath);
            startActivityForResult(intent, 1102);
        } else {
            permissionDialog.dismissIfShowing();
            permissionDialog.show();
            permissionDialog.setMessage(context.getString(R.string.permission_camera_open));
            permissionDialog.setConfirmListener(view -> {
                PermissionRequest permission = AndPermission.with(context)
                        .runtime()
                        .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Repeats the granted path: creates the folder, sets a new target path and
                // launches the camera for request 1102.
                permission.onGranted(permissions -> {
                    File SaveFolder = new File(SAVE_DIR);
                    if (!SaveFolder.exists()) {
                        SaveFolder.mkdirs();
                    }
                    cameraImagePath = SAVE_DIR + File.separator + System.currentTimeMillis() + ".jpg";
                    Intent intent = AppUtils.getCameraIntent(context, cameraImagePath);
                    startActivityForResult(intent, 1102);
                });
                permission.onDenied(permissions -> {
                    Toast.makeText(context, "相机或存储权限未授权，无法使用拍照，请手动授权", Toast.LENGTH_SHORT).show();
                    // After a permanent denial the app's system settings page is opened so the
                    // permissions can be granted by hand.
                    if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                });
                permission.start();
            });
            permissionDialog.setCancelListener(view -> {
                permissionDialog.dismissIfShowing();
            });
        }
    }

}
