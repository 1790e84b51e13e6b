/*
 * Robolectric tests that call the JavaScript bridge objects registered as "android" on
 * MainActivity and NativeWebActivity, and the chrome and view clients of their web views. They
 * then check what reaches the page: evaluated scripts, loaded URLs, toasts and file chooser
 * results. web() turns either kind of webView into the platform WebView whose shadow records these
 * calls. idle() runs the queued main-looper work after each step, so the posted results are in
 * place before the asserts.
 */
package com.pelrotec.hbgk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import com.baidu.location.LocationClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelrotec.hbgk.R;
import com.pelrotec.hbgk.dialog.FullHeightDialog;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {

    /**
     * The path and query match a valid off-detail link, but the host does not, so this link must
     * be rejected on its host alone.
     */
    private static final String FOREIGN = "https://other.example/#/required/offDetail?id=7";

    private final Application app = RuntimeEnvironment.getApplication();

    /** getLocation() hands a fix with an address to the page and then stops the client; one without, nothing. */
    @Test
    public void locationGoesToPage() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(screen);
        ((MainActivity.JsBridge) shadowOf(web).getJavascriptInterface("android")).getLocation();
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof FullHeightDialog && loading.isShowing());
        // locationClient is private, so it is read by reflection to check that getLocation started
        // it.
        LocationClient client = ReflectionHelpers.getField(screen, "locationClient");
        assertTrue(client.isStarted());
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        // The geocoder has no address yet, so this first location must not produce any script for
        // the page.
        locations.simulateLocation(fix(0));
        idle();
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "武汉市洪山区");
        // The address is set on the client's own geocoder, because that is the instance the client
        // asks.
        Geocoder geocoder = ReflectionHelpers.getField(client, "geocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        // The location from fix(5) is stamped five seconds after the first one in elapsed
        // realtime, so it is a separate, later reading.
        locations.simulateLocation(fix(5));
        idle();
        // Only latitude and longitude reach the page; the address line set above is not part of
        // the payload.
        assertEquals("androidPosition({\"latitude\":30.5,\"longitude\":114.25})",
                shadowOf(web).getLastEvaluatedJavascript());
        // Completing the evaluate callback is the step after which the client must be stopped and
        // the loading dialog gone.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertFalse(client.isStarted());
        assertFalse(loading.isShowing());
    }

    /** A scanned off-detail link loads with &phone=hbgk, a face link as it is; unknown, other sites' and empty contents toast, on both shells. */
    @Test
    public void qrScanLoadsLink() throws Exception {
        // Both permissions are granted up front, so opneQrCode goes straight to the scanner
        // instead of the prompt that CameraAndPermissionTest covers.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        NativeWebActivity screen = Robolectric.buildActivity(NativeWebActivity.class).setup().get();
        WebView web = web(screen);
        ((NativeWebActivity.JsBridge) shadowOf(web).getJavascriptInterface("android")).opneQrCode();
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1112, scan.requestCode);
        assertTrue(scan.intent.hasExtra("zxingConfig"));
        // The real CaptureActivity runs with the recorded intent, including its zxingConfig extra.
        // One synthetic preview frame is then enough for it to decode the link and set RESULT_OK.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        String link = "https://portal.example/#/required/offDetail?id=7";
        shadowOf(camera).invokePreviewCallback(frame(link, camera.getParameters().getPreviewSize()));
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        idle();
        // The link already has ?id=7, so the marker is appended with &.
        assertEquals(link + "&phone=hbgk", shadowOf(web).getLastLoadedUrl());
        String face = "https://portal.example/#/required/faceRecognition?ttsxFlag=1";
        // From here on, scanned() skips the camera and returns the content in the codedContent
        // extra.
        scanned(screen, scan.intent, face);
        assertEquals(face, shadowOf(web).getLastLoadedUrl());
        scanned(screen, scan.intent, FOREIGN);
        assertEquals("无效的二维码", ShadowToast.getTextOfLatestToast());
        // The last loaded URL is still the face link, which shows that the rejected scan loaded
        // nothing.
        assertEquals(face, shadowOf(web).getLastLoadedUrl());
        scanned(screen, scan.intent, "https://example.com/x");
        assertEquals("无效的二维码", ShadowToast.getTextOfLatestToast());
        scanned(screen, scan.intent, "");
        assertEquals("扫码内容为空", ShadowToast.getTextOfLatestToast());

        // The same checks on MainActivity, whose web view is the X5 kind, using a learning.example
        // qrOffDetail link.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MainActivity.JsBridge) shadowOf(web(main)).getJavascriptInterface("android")).opneQrCode();
        idle();
        Intent mainScan = shadowOf(main).getNextStartedActivityForResult().intent;
        String learn = "https://learning.example/#/required/qrOffDetail?id=8";
        scanned(main, mainScan, learn);
        assertEquals(learn + "&phone=hbgk", shadowOf(web(main)).getLastLoadedUrl());
        scanned(main, mainScan, FOREIGN);
        assertEquals("无效的二维码", ShadowToast.getTextOfLatestToast());
        assertEquals(learn + "&phone=hbgk", shadowOf(web(main)).getLastLoadedUrl());
    }

    /** The detail page's file chooser gets FileProvider Uris of two picked images; cancelled on the main screen, null. */
    @Test
    public void fileChooserGetsPickedImages() throws Exception {
        WebDetailActivity detail = Robolectric.buildActivity(WebDetailActivity.class,
                new Intent(app, WebDetailActivity.class).putExtra("url", "https://portal.example/#/d")).setup().get();
        WebView web = web(detail);
        // A one-slot array lets the lambda store the callback's value; it starts null and is
        // reused for the cancelled case below.
        Uri[][] got = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, null);
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(188, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = null;
        for (int i = 1; i <= 2; i++) {
            Uri picked = Uri.parse("content://media/external/images/media/" + i);
            // Each picked Uri is backed by a single byte equal to its index, so the returned Uris
            // can be traced back to their source and order.
            shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{(byte) i}));
            // The first Uri creates the ClipData and the second is added to it, giving a
            // multi-item result like a multiple-selection pick.
            if (clip == null) {
                clip = ClipData.newRawUri(null, picked);
            } else {
                clip.addItem(new ClipData.Item(picked));
            }
        }
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, data);
        assertEquals(2, got[0].length);
        for (int i = 0; i < 2; i++) {
            assertEquals("com.pelrotec.hbgk.provider", got[0][i].getAuthority());
            // The returned Uris are under the app's own provider authority, not the picked content
            // Uris, yet read back 1 then 2. This shows that the contents arrive in pick order.
            assertEquals(i + 1, app.getContentResolver().openInputStream(got[0][i]).read());
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        com.tencent.smtt.sdk.WebView x5 = main.findViewById(R.id.webView);
        x5.getWebChromeClient().onShowFileChooser(x5, v -> got[0] = v, null);
        // A cancelled pick with no data must still call the callback, with null.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    /** On both web screens, leaving an exam page and coming back calls addCount(); a call meanwhile stops it. */
    @Test
    public void examLeaveCount() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        com.tencent.smtt.sdk.WebView x5 = main.get().findViewById(R.id.webView);
        // Finishing a page load on an exam URL is what makes the screen count leaving; the second
        // screen below gets its own exam URL.
        x5.getWebViewClient().onPageFinished(x5, "https://learning.example/#/exam/detail?id=1");
        checkCount(main, web(main.get()));
        ActivityController<NativeWebActivity> other = Robolectric.buildActivity(NativeWebActivity.class).setup();
        WebView web = web(other.get());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://portal.example/#/exam/detail?id=1");
        checkCount(other, web);
    }

    /**
     * Runs two round trips. With the phone idle, the page gets addCount(); with the phone ringing,
     * it gets nothing. The call state is reset to idle at the end so the next screen starts from a
     * quiet phone.
     */
    private void checkCount(ActivityController<?> screen, WebView web) {
        idle();
        assertEquals("addCount()", leaveAndReturn(screen, web));
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals("", leaveAndReturn(screen, web));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    private String leaveAndReturn(ActivityController<?> screen, WebView web) {
        // Evaluating an empty script first leaves "" as the last evaluated value, so an unchanged
        // "" after the round trip means the screen sent nothing.
        web.evaluateJavascript("", null);
        // The process is reported as cached while the screen pauses and stops, then as foreground
        // before it restarts, which gives the leave-and-return sequence the asserts expect.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        screen.pause().stop().saveInstanceState(new Bundle());
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        screen.restart().resume();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /**
     * Replaces the whole process list with one entry for this app's package, carrying the given
     * importance.
     */
    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        info.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    private static void scanned(Activity screen, Intent request, String content) {
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("codedContent", content));
        idle();
    }

    // NV21 frame of the preview size with the QR code's luminance in the middle.
    private static byte[] frame(String text, Camera.Size size) throws Exception {
        // The code is drawn at 300×300 and copied into the centre of the luminance plane, which
        // assumes a preview of at least that size.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 is a full-size luminance plane followed by a half-size chroma plane, so it holds
        // width×height×3/2 bytes. For example, a 640×480 preview gives 460800 bytes, with the code
        // at left 170 and top 90.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Every byte starts at 255 (white), and only the dark modules below are set to 0 in the
        // luminance plane; the chroma bytes are never changed.
        Arrays.fill(nv21, (byte) 255);
        int left = (size.width - 300) / 2;
        int top = (size.height - 300) / 2;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (code.get(x, y)) {
                    nv21[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return nv21;
    }

    private static Location fix(long seconds) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // These coordinates are the ones the locationGoesToPage assert expects in the page
        // payload.
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + seconds * 1_000_000_000L);
        return fix;
    }

    private static WebView web(Activity screen) {
        View view = screen.findViewById(R.id.webView);
        // An X5 webView is unwrapped with getView() and cast to the platform WebView so that its
        // Robolectric shadow can be read.
        return view instanceof WebView ? (WebView) view : (WebView) ((com.tencent.smtt.sdk.WebView) view).getView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
