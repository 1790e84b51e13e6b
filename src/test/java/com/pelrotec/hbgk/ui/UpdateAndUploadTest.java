/*
 * Robolectric tests that drive MainActivity and NativeWebActivity against a MockWebServer to check
 * two paths: the app-update download, and photo uploads from the face camera and from uploadHead.
 * The dispatcher looks up each request path in a shared map. A test can therefore change an answer
 * partway through by replacing an entry, and any path not in the map gets a 404. Work is started
 * through the JavaScript bridges or through faked activity results. The tests then poll with
 * await, which idles the main looper between sleeps so that callbacks posted from the app's
 * background threads are delivered. FileProvider's root cache and MainActivity.SAVE_DIR are reset
 * before every test.
 */
package com.pelrotec.hbgk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pelrotec.hbgk.R;
import com.pelrotec.hbgk.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndUploadTest {

    /**
     * setUp answers this path with code "0" by default, so tests that are not about updates see no
     * update dialog. updateDownloadsAndInstalls replaces it with a code "1" body.
     */
    private static final String NEWEST = "/APP/sysAppVersionModule/getNewest";
    /**
     * The fid here matches the appAttachId "att9" in the update answer, so the download request
     * only finds a body when the two agree.
     */
    private static final String APK = "/API-RESOURCE/webView?fid=att9";
    private static final String UPLOAD = "/API-RESOURCE/upload/uploadFile";

    /**
     * A concurrent map is used because the dispatcher reads it on MockWebServer's thread while the
     * test thread replaces entries.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private MockWebServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        answers.put(NEWEST, json("{\"code\":\"0\",\"msg\":\"none\"}"));
        server = TestServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The lookup uses the full path including the query string. An unmatched request
                // gets a 404, so it shows up in the app as an HTTP error instead of hanging.
                MockResponse answer = answers.get(request.getPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        // State that outlives a test in this JVM: FileProvider's roots and the photo dir (earlier tests' directories).
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection is needed. Clearing it makes
        // FileProvider rebuild its roots against this test's application directories.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // SAVE_DIR is static, so it is pointed at this test's external DCIM/HBGK directory.
        // headPhotoIsCompressedBeforeUpload looks for the camera file there.
        MainActivity.SAVE_DIR = new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "HBGK").getPath();
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down releases the server's port, and TestServer.start gives the next test a
        // fresh server.
        server.shutdown();
    }

    /** The update dialog, APK download with progress, install intent; HTTP error toast. */
    @Test
    public void updateDownloadsAndInstalls() throws Exception {
        // Code "1" marks an update. The dialog is expected to show msg as its title and the
        // version in its size field.
        answers.put(NEWEST, json("{\"code\":\"1\",\"msg\":\"New features\",\"data\":{\"version\":\"2.0.1\",\"appAttachId\":\"att9\"}}"));
        // This is 100,000 bytes, large enough that progress is reported while the body is still
        // arriving.
        byte[] apk = new byte[100_000];
        // The last byte is nonzero, so a truncated or zero-filled file fails assertArrayEquals
        // instead of passing by chance.
        apk[99_999] = 7;
        answers.put(APK, new MockResponse().setBody(new Buffer().write(apk)));
        // Storage permission is granted up front, so the download does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With null as the previous dialog, the first ProgressDialog to appear is accepted.
        Dialog dialog = awaitUpdateDialog(null);
        assertEquals("New features", text(dialog, R.id.progress_title));
        assertEquals("2.0.1", text(dialog, R.id.progress_size));
        dialog.findViewById(R.id.progress_action).performClick();
        ShadowActivity screen = shadowOf(activity);
        // A one-element array lets the lambda keep the intent it polled.
        Intent[] install = new Intent[1];
        await(() -> (install[0] = screen.getNextStartedActivity()) != null);

        ProgressBar bar = dialog.findViewById(R.id.progress_bar);
        // Max equals the body length and progress reaches the same value, so the bar is sized from
        // the response length and filled when the download completes.
        assertEquals(apk.length, bar.getMax());
        assertEquals(apk.length, bar.getProgress());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        Uri uri = install[0].getData();
        assertEquals("com.pelrotec.hbgk.fileprovider", uri.getAuthority());
        // The APK is written under DCIM/YGH, and the install URI's last segment is its file name,
        // for example 1712345678901.apk, as checked by the digits-only pattern.
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "YGH/" + uri.getLastPathSegment());
        assertTrue(saved.getName().matches("\\d+\\.apk"));
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        // In the second round the download answers 503. A fresh activity repeats the update check,
        // and awaitUpdateDialog(dialog) skips the first round's dialog so the new one is clicked.
        answers.put(APK, new MockResponse().setResponseCode(503));
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitUpdateDialog(dialog).findViewById(R.id.progress_action).performClick();
        // String.valueOf turns a missing toast into the text "null", so polling can continue until
        // the error toast carrying the status appears.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("503"));
    }

    /** After the face camera's 12200 result: upload with the token header; success, other code, HTTP error. */
    @Test
    public void faceResultUploadsAndAnswersThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NativeWebActivity activity = Robolectric.buildActivity(NativeWebActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        ((NativeWebActivity.JsBridge) shadowOf(web).getJavascriptInterface("android")).openCamera("tok10", "1", 1);
        // Idling the looper runs the work the bridge posted, which starts the camera activity for
        // a result.
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Camera2Activity.class.getName(), camera.getComponent().getClassName());
        // The fake photo holds known bytes so the multipart body can be checked for them.
        File photo = new File(app.getFilesDir(), "face.jpg");
        Files.write(photo.toPath(), "face-bytes".getBytes(StandardCharsets.UTF_8));
        Intent result = new Intent().putExtra("filePath", photo.getPath());

        answers.put(UPLOAD, json("{\"code\":\"1\",\"data\":[{\"id\":\"f1\",\"fileName\":\"a.jpg\"}]}"));
        // The result code 12200 together with the filePath extra is what starts the upload.
        shadowOf(activity).receiveResult(camera, 12200, result);
        // takeUpload skips other requests, such as the update check, until it reaches the upload
        // path.
        RecordedRequest upload = takeUpload();
        assertEquals("tok10", upload.getHeader("ttsxauthtoken"));
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/"));
        assertTrue(upload.getBody().readUtf8().contains("face-bytes"));
        String js = awaitScript(web, null);
        // On success the page's getPhoneImg is called with data[0].id renamed to fileId, plus
        // fileName.
        assertTrue(js, js.startsWith("getPhoneImg(") && js.contains("\"fileId\":\"f1\"") && js.contains("\"fileName\":\"a.jpg\""));
        // ShadowWebView keeps the callback without running it: answer as the page would.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        // The success toast only appears after the script callback has answered, which is why the
        // callback is run by hand first.
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

        // A code other than "1" still reaches the page, with code and msg but no fileId, and msg
        // becomes the toast.
        answers.put(UPLOAD, json("{\"code\":\"7\",\"msg\":\"too big\"}"));
        shadowOf(activity).receiveResult(camera, 12200, result);
        // Passing the previous script waits for a different one; the failure script differs in its
        // code and msg.
        js = awaitScript(web, js);
        assertTrue(js, js.contains("\"code\":\"7\"") && js.contains("\"msg\":\"too big\"") && !js.contains("fileId"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals("too big", ShadowToast.getTextOfLatestToast());

        answers.put(UPLOAD, new MockResponse().setResponseCode(500));
        shadowOf(activity).receiveResult(camera, 12200, result);
        // On an HTTP error only a toast carrying the status is checked, here "上传失败：500".
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("上传失败：500"));
    }

    /** uploadHead's camera photo is shrunk into 1080x1920 before upload. */
    @Test
    public void headPhotoIsCompressedBeforeUpload() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answers.put(UPLOAD, json("{\"code\":\"1\",\"data\":[{\"id\":\"h1\",\"fileName\":\"h.jpg\"}]}"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        com.tencent.smtt.sdk.WebView x5 = activity.findViewById(R.id.webView);
        ((MainActivity.JsBridge) shadowOf((WebView) x5.getView()).getJavascriptInterface("android")).uploadHead("tok8");
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The head photo goes through the system camera with EXTRA_OUTPUT. The app names the
        // target file itself through its FileProvider.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.pelrotec.hbgk.fileprovider", output.getAuthority());
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "HBGK/" + output.getLastPathSegment());
        assertTrue(photo.getName().matches("\\d+\\.jpg"));
        // This stands in for the camera: a 3000x2000 JPEG written to the file the app chose.
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // Null result data is enough, because the app reads the file it named in EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        RecordedRequest upload = takeUpload();
        assertEquals("tok8", upload.getHeader("ttsxauthtoken"));
        byte[] body = upload.getBody().readByteArray();
        // ISO-8859-1 maps each byte to one char, so indexes in this string are byte offsets into
        // body.
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        // The blank line after the part's filename header ends the part headers, and +4 skips the
        // CRLFCRLF, leaving start on the first JPEG byte.
        int start = raw.indexOf("\r\n\r\n", raw.indexOf("filename=")) + 4;
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(body, start, body.length - start));
        // Fitting 3000x2000 into 1080x1920 with the aspect ratio kept: the scales are 1080/3000 =
        // 0.36 and 1920/2000 = 0.96, the smaller one wins, giving 1080x720.
        assertEquals(1080, sent.getWidth());
        assertEquals(720, sent.getHeight());
        // A copy under the same name is also expected in the public Pictures directory.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                photo.getName()).isFile());
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The identity check matters because the first dialog stays the latest dialog until a new one
     * is shown.
     */
    private Dialog awaitUpdateDialog(Dialog previous) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog() instanceof com.pelrotec.hbgk.dialog.ProgressDialog);
        return ShadowDialog.getLatestDialog();
    }

    private RecordedRequest takeUpload() throws InterruptedException {
        // takeRequest returns null after waiting 5 seconds with no request, which ends the loop.
        // Requests on other paths are drained and ignored.
        for (RecordedRequest r; (r = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if (UPLOAD.equals(r.getPath())) {
                return r;
            }
        }
        throw new AssertionError("no upload");
    }

    private static String awaitScript(WebView web, String previous) throws InterruptedException {
        await(() -> shadowOf(web).getLastEvaluatedJavascript() != null
                && !shadowOf(web).getLastEvaluatedJavascript().equals(previous));
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 tries of 20 ms each give about 5 seconds. Idling after every sleep delivers
        // main-thread posts made by background threads in the meantime.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 250);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
