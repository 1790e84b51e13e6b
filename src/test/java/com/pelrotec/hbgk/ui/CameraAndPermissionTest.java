/*
 * Robolectric tests of the camera, album and QR-scan bridge calls, against the local HTTPS server
 * from TestServer, which is restarted around each test. Its dispatcher answers the upload path
 * with a success body and every other path with code "0". The JpegImage shadow gives captured
 * ImageReader images a fixed byte plane, so the upload can be recognised in the recorded request
 * body. takeUpload skips other requests until the upload arrives, and answer() plays the system's
 * side of a permission request.
 */
package com.pelrotec.hbgk.ui;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrotec.hbgk.R;
import com.pelrotec.hbgk.TestServer;
import com.pelrotec.hbgk.dialog.ConfirmDialog;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Registering JpegImage here makes every test in the class use it in place of Robolectric's
 * default image shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraAndPermissionTest.JpegImage.class)
public class CameraAndPermissionTest {

    /**
     * The only path that gets a success body, and the one takeUpload waits for.
     */
    private static final String UPLOAD = "/API-RESOURCE/upload/uploadFile";
    /**
     * The bytes every captured image carries; facePhotoUploadsAndLeavingTellsThePage looks for
     * them in the multipart body.
     */
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 'f', 'a', 'c', 'e', (byte) 0xFF, (byte) 0xD9};

    /** Robolectric's ImageReader images carry no bytes: give them one JPEG plane. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Returns a single plane with zero strides. Each getBuffer call wraps the array anew, so
         * every reader starts at position 0.
         */
        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(JPEG); }
            }};
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // The success body for the upload has code "1" and one file entry, while any other path
        // answers code "0".
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getPath().equals(UPLOAD)
                        ? "{\"code\":\"1\",\"data\":[{\"id\":\"f\",\"fileName\":\"a.jpg\"}]}" : "{\"code\":\"0\"}");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Shutting the server down after each test frees port 443 for the next setUp.
        server.shutdown();
    }

    /** openCamera type "1" runs Camera2Activity; its photo is uploaded, leaving it calls goBackCamera(). */
    @Test
    public void facePhotoUploadsAndLeavingTellsThePage() throws Exception {
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        // Registers camera "1" with empty characteristics so that Camera2Activity finds a camera
        // to open.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((com.tencent.smtt.sdk.WebView) screen.findViewById(R.id.webView)).getView();
        ((MainActivity.JsBridge) shadowOf(web).getJavascriptInterface("android")).openCamera("tok7", "1", 1);
        idle();
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1100, started.requestCode);
        assertEquals(Camera2Activity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.intent.getIntExtra("cameraId", -1));

        ActivityController<Camera2Activity> camera = Robolectric.buildActivity(Camera2Activity.class, started.intent).setup();
        Camera2Activity photo = camera.get();
        TextureView preview = photo.findViewById(R.id.camera2_preview);
        // There is no real surface in Robolectric, so the listener is told directly that a 640×480
        // preview texture is ready.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        idle();
        photo.findViewById(R.id.camera2_capture).performClick();
        idle();
        ImageReader reader = ReflectionHelpers.getField(photo, "imageReader");
        // Posting one canvas to the reader's surface makes an image available, which the JpegImage
        // shadow fills. After that, the activity finishes with result code 12200.
        Canvas canvas = reader.getSurface().lockCanvas(null);
        reader.getSurface().unlockCanvasAndPost(canvas);
        idle();
        assertTrue(photo.isFinishing());
        assertEquals(12200, shadowOf(photo).getResultCode());
        Intent result = shadowOf(photo).getResultIntent();
        // The camera screen is torn down before its result goes back, in the same order the system
        // uses.
        camera.pause().stop().destroy();

        shadowOf(screen).receiveResult(started.intent, 12200, result);
        RecordedRequest upload = takeUpload();
        assertEquals("tok7", upload.getHeader("ttsxauthtoken"));
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/"));
        // ISO-8859-1 maps each byte to exactly one char, so searching the decoded body for the
        // JPEG bytes matches them byte for byte.
        assertTrue(upload.getBody().readString(StandardCharsets.ISO_8859_1)
                .contains(new String(JPEG, StandardCharsets.ISO_8859_1)));

        // A second Camera2Activity, left with back and without a capture, returns 12201, which
        // MainActivity turns into goBackCamera() on the page.
        Camera2Activity left = Robolectric.buildActivity(Camera2Activity.class, started.intent).setup().get();
        left.onBackPressed();
        assertTrue(left.isFinishing());
        assertEquals(12201, shadowOf(left).getResultCode());
        shadowOf(screen).receiveResult(started.intent, 12201, shadowOf(left).getResultIntent());
        idle();
        assertEquals("goBackCamera()", shadowOf(web).getLastEvaluatedJavascript());
    }

    /** The camera-or-album popup; outside closes it; album pick uploads the file, a Uri without path toasts. */
    @Test
    public void albumPickUploadsOrToasts() throws Exception {
        // Only read storage is granted, which is enough for the album path exercised here.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        NativeWebActivity screen = Robolectric.buildActivity(NativeWebActivity.class).setup().get();
        NativeWebActivity.JsBridge bridge = (NativeWebActivity.JsBridge)
                shadowOf((WebView) screen.findViewById(R.id.webView)).getJavascriptInterface("android");
        bridge.openCameraOrPhoto("tok9");
        idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("拍照", ((TextView) popup.getContentView().findViewById(R.id.menu_camera)).getText().toString());
        assertEquals("取消", ((TextView) popup.getContentView().findViewById(R.id.menu_dismiss)).getText().toString());
        // A tap on the popup's blank area outside its menu closes it.
        popup.getContentView().findViewById(R.id.blankArea).performClick();
        assertFalse(popup.isShowing());

        bridge.openCameraOrPhoto("tok9");
        idle();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menu_photo).performClick();
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1101, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        File file = new File(app.getFilesDir(), "album.jpg");
        Files.write(file.toPath(), "album-bytes".getBytes(StandardCharsets.UTF_8));
        // A file Uri points at a real file under the files directory, so its contents can be read
        // and uploaded with the "tok9" token.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        RecordedRequest upload = takeUpload();
        assertEquals("tok9", upload.getHeader("ttsxauthtoken"));
        assertTrue(upload.getBody().readUtf8().contains("album-bytes"));

        // This content Uri names an authority with no provider behind it, so no file can be found
        // for it and the screen toasts instead of uploading.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.none/images/3")));
        assertEquals("获取文件失败", ShadowToast.getTextOfLatestToast());
    }

    /** The QR scan through the permission prompt: denied toasts and opens settings; granted starts the scanner. */
    @Test
    public void qrScanAsksForPermission() {
        // No permissions are granted, so opneQrCode first shows the ConfirmDialog explaining why
        // the camera is needed.
        NativeWebActivity screen = Robolectric.buildActivity(NativeWebActivity.class).setup().get();
        NativeWebActivity.JsBridge bridge = (NativeWebActivity.JsBridge)
                shadowOf((WebView) screen.findViewById(R.id.webView)).getJavascriptInterface("android");
        bridge.opneQrCode();
        idle();
        ConfirmDialog prompt = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(screen.getString(R.string.req_camera_permission2),
                ((TextView) prompt.findViewById(R.id.confirm_message)).getText().toString());
        prompt.findViewById(R.id.confirm_ok).performClick();
        assertFalse(prompt.isShowing());
        // A denial toasts and opens this app's details page in system settings.
        answer(screen, PackageManager.PERMISSION_DENIED);
        assertEquals("相机或存储权限未授权，无法使用扫一扫，请手动授权", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        bridge.opneQrCode();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        // On the second round, granting both permissions leads straight to CaptureActivity with
        // request code 1112.
        answer(screen, PackageManager.PERMISSION_GRANTED);
        IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1112, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
    }

    /** Answers the system's permission request for camera and storage as the permission screen would. */
    private static void answer(Activity screen, int result) {
        idle();
        // The permission request is recorded as a started activity with the requested names in an
        // extra, and the screen must ask for camera and write storage in that order.
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        String[] perms = {CAMERA, WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(perms, ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Both names get the same result, so a single call gives an all-denied or an all-granted
        // answer.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
        idle();
    }

    private RecordedRequest takeUpload() throws InterruptedException {
        // Waits up to five seconds for each request and skips any that are not the upload. If a
        // wait ends with no request, the loop stops and the test fails.
        for (RecordedRequest r; (r = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if (UPLOAD.equals(r.getPath())) {
                return r;
            }
        }
        throw new AssertionError("no upload");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
