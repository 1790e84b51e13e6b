/*
 * A splash screen that, when the network is available, checks the agreement version, loads a
 * splash image and starts installing the TBS core at the same time, then opens MainActivity or
 * NativeWebActivity. Every jump goes through jumpHandler, which acts only after protocolSettled is
 * set and at most once. Messages come from saveVersionAndJump after a delay, from the agreement
 * dialog's confirm button, and from the install's onFinished. The choice of screen depends on
 * tbsDownloadFailed, which the install sets when it fails or when a licence update is needed. With
 * no network the agreement is settled at once, and none of the requests run.
 */
package com.pelrotec.hbgk.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.tencent.smtt.sdk.ProgressListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsFramework;
import com.tencent.smtt.sdk.core.dynamicinstall.DynamicInstallManager;
import com.pelrotec.hbgk.R;
import com.pelrotec.hbgk.dialog.WebViewDialog;
import com.pelrotec.hbgk.status_utils.StatusBarHelper;
import com.pelrotec.hbgk.utils.AppPrefs;
import com.pelrotec.hbgk.utils.AppUtils;
import com.pelrotec.hbgk.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {

    private ImageView splashLogo,splashImage;
    /**
     * Volatile because it is written on the main thread and read by the sleeping thread in
     * saveVersionAndJump.
     */
    private volatile boolean tbsDownloadFailed;
    // protocolSettled: the agreement is confirmed, unchanged or could not be checked.
    // jumped: the next screen has been opened.
    private boolean protocolSettled, jumped;
    /**
     * Shows the TBS install progress.
     */
    private ProgressBar progressBar;

    /**
     * what 1 opens MainActivity; any other value opens NativeWebActivity. Only the first message
     * after the agreement is settled jumps and increments the launch count; the others are dropped.
     */
    Handler jumpHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A dropped message is not retried. For example, if the install finishes while the
            // agreement dialog is open, its message is lost, and the confirm button then sends its
            // own.
            if (!protocolSettled || jumped) {
                return false;
            }
            jumped = true;
            // The count goes up once per jump, because jumped blocks any second message.
            AppPrefs.setLaunchCount(AppPrefs.getLaunchCount() + 1);
            if (msg.what == 1){
                startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                finish();
            }else {
                startActivity(new Intent(WelcomeActivity.this, NativeWebActivity.class));
                finish();
            }
            return false;
        }
    });


    /**
     * When the response's code is "1" and "ver" matches the saved version, the agreement is
     * settled through the usual delay. A new or missing saved version shows the agreement text.
     * Confirming saves the version and jumps without the 2000 ms wait, and cancelling closes the
     * app without any jump. A code other than "1", a parse failure or a network error settles with
     * a null version.
     */
    private void requestProtocol() {
        OkGo.<String>get("https://portal.example/protocol.json")
                .tag(this).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    String result = response.body();
                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.getString("code");
                    if ("1".equals(code)) {
                        JSONObject dataJson = jsonObject.getJSONObject("data");
                        // getJSONObject throws when "data" is missing, so that case ends in the
                        // catch block rather than skipping this branch.
                        if (dataJson != null){
                            final String version = dataJson.getString("ver");
                            String savedVersion = AppPrefs.getSavedVersion();

                            // An empty saved version, as on a first launch, always shows the
                            // dialog.
                            if (!TextUtils.isEmpty(savedVersion) && savedVersion.equals(version)){
                                saveVersionAndJump(version);
                            }else {    // 协议版本更新了，需要弹出对话框重新显示协议文本
                                String text = dataJson.getString("text");
                                final WebViewDialog dialog = new WebViewDialog(WelcomeActivity.this,text);
                                dialog.show();
                                dialog.setConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The version is saved before the jump, so a later launch
                                        // with the same "ver" skips the dialog.
                                        AppPrefs.saveVersion(version);
                                        protocolSettled = true;
                                        dialog.dismiss();
                                        if (tbsDownloadFailed){
                                            jumpHandler.sendEmptyMessage(2);
                                        }else {
                                            jumpHandler.sendEmptyMessage(1);
                                        }
                                    }
                                });
                                dialog.setCancelListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                            }
                        }
                    } else {
                        saveVersionAndJump(null);
                        Toast.makeText(WelcomeActivity.this, "接口返回code错误：" + code, Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception ex) {
                    Toast.makeText(WelcomeActivity.this, "解析数据过程中发生意外:"+ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    saveVersionAndJump(null);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                Toast.makeText(WelcomeActivity.this, "服务器异常，错误码：" + response.code(), Toast.LENGTH_SHORT).show();
                saveVersionAndJump(null);
            }
        });
    }


    /**
     * Fetches a config value, builds the image URL from it with "fid", and has Glide load the
     * image at screen size. The logo becomes visible only when the code is "1". Failures and
     * exceptions are ignored, so the layout's default splash stays.
     */
    private void loadSplashImage(){
        String url = "https://portal.example/API-APP/sys/config/getConfigById";
        OkGo.<String>post(url)
                .tag(this)
                .params("id","WELCOME_IMAGE_ID")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            String result =response.body();
                            JSONObject jsonObject = new JSONObject(result);
                            String code = jsonObject.getString("code");
                            if ("1".equals(code)) {
                                JSONObject dataJson = jsonObject.getJSONObject("data");
                                String id = dataJson.getString("configValue");
                                int screenHeight =  AppUtils.getScreenHeight(WelcomeActivity.this);
                                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                                RequestOptions options = new RequestOptions().override(screenWidth,screenHeight);
                                String splashUrl = "https://portal.example/API-RESOURCE/webView?fid="+id;
                                Glide.with(WelcomeActivity.this).load(splashUrl).apply(options).into(splashImage);
                                splashLogo.setVisibility(View.VISIBLE);
                            }
                        }catch (Exception ex) {
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                    }
                });
    }

    /**
     * The TBS settings are passed before initTbsCore starts the install. Both run only when the
     * network is available.
     */
    private void initTbsSettings() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("multi_process_type_default", 1);
        QbSdk.initTbsSettings(map);
        initTbsCore(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this activity is not the root of its task, it finishes without showing a splash,
        // making a request or jumping.
        if (!isTaskRoot()){
            finish();
            return;
        }
        StatusBarHelper.setTransparentStatusBar(this);
        setContentView(R.layout.activity_welcome);
        TextView textView = findViewById(R.id.versionNameTextView);
        RelativeLayout relativeLayout = findViewById(R.id.rootViewLayout);
        progressBar = findViewById(R.id.progressBar);
        splashLogo = findViewById(R.id.splash_logo_imageview);
        splashImage = findViewById(R.id.splashImageview);
        String versionName = AppUtils.getVersionName(this);
        textView.setText(versionName);
        if (NetworkUtils.isNetworkAvailable(this)) {
            requestProtocol();
            loadSplashImage();
            initTbsSettings();
        } else {
            saveVersionAndJump(null);
        }
    }

    /**
     * Settles the agreement, then waits 2000 ms on a background thread so the splash stays
     * visible. tbsDownloadFailed is read once, at the end of the wait; a failure reported later
     * does not change the choice. The handler was built on the main thread, so handleMessage runs
     * there.
     */
    private void saveVersionAndJump(String newVersion) {
        AppPrefs.saveVersion(newVersion);
        protocolSettled = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the sleep is interrupted, the exception is swallowed and no message is
                    // sent.
                    Thread.sleep(2000);
                    if (tbsDownloadFailed){
                        jumpHandler.sendEmptyMessage(2);
                    }else {
                        jumpHandler.sendEmptyMessage(1);
                    }
                }catch (Exception ex){

                }
            }
        }).start();
    }

    /**
     * Passed to QbSdk.preInit once the install finishes. Neither callback changes any state of
     * this activity.
     */
    final QbSdk.PreInitCallback preInitCallback = new QbSdk.PreInitCallback() {
        @Override
        public void onCoreInitFinished() {

        }

        @Override
        public void onViewInitFinished(boolean arg0) {

            String text = "是否使用X5内核" + arg0;
        }
    };

    private void initTbsCore(final Context context) {
        TbsFramework.setUp(context);
        DynamicInstallManager installer = new DynamicInstallManager(getApplicationContext());
        // When needUpdateLicense returns true, nothing is installed and the jump after the
        // agreement goes to NativeWebActivity (what 2).
        boolean installed = installer.needUpdateLicense();
        if (installed) {
            tbsDownloadFailed = true;
            return;
        }
        // Progress and failure are both applied on the UI thread, because they touch progressBar.
        installer.registerListener(new ProgressListener() {
            @Override
            public void onProgress(int percentage) {
                final int tmpPercentage = percentage;
                String text = "downloadConfigTBS: " + tmpPercentage;
                runOnUiThread(() -> {
                    progressBar.setProgress(tmpPercentage);
                    // A report of 99 is shown as 100, so the bar appears full.
                    if (tmpPercentage == 99){
                        progressBar.setProgress(100);
                    }
                });
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                String text = "onError: " + errorCode + "; msg: " + msg;
                runOnUiThread(() -> {
                    // After this, a confirm or a delayed message that has not yet read the flag
                    // sends what 2 and opens NativeWebActivity.
                    tbsDownloadFailed = true;
                    progressBar.setProgress(100);
                    progressBar.setVisibility(View.GONE);
                });
            }

            @Override
            public void onFinished() {
                // After install, preInit runs and what 1 is sent; it jumps only once the
                // agreement is settled and no jump came first.
                QbSdk.preInit(context, preInitCallback);
                jumpHandler.sendEmptyMessage(1);
            }
        });
        // The listener is registered before the install starts.
        installer.startInstall();
    }
}
