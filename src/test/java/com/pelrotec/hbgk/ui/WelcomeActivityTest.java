/*
 * Robolectric tests for WelcomeActivity's start-up path against a MockWebServer: the agreement
 * check, the roughly 2-second jump to the next screen, protocol errors, starting offline and the
 * splash image from config. The dispatcher answers by path from volatile fields, so a test sets
 * the protocol status and body, the config body or the image bytes before starting the activity.
 * waitFor is how results come back: it idles the main looper in a loop, delivering callbacks from
 * background HTTP calls and delayed posts. AppPrefs holds the saved agreement version and the
 * launch count that the tests check across starts.
 */
package com.pelrotec.hbgk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.pelrotec.hbgk.R;
import com.pelrotec.hbgk.TestServer;
import com.pelrotec.hbgk.dialog.WebViewDialog;
import com.pelrotec.hbgk.utils.AppPrefs;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Code "1" with ver "2": agreeing saves "2", and the text is shown as HTML in the dialog.
     */
    private static final String AGREEMENT = "{\"code\":\"1\",\"data\":{\"ver\":\"2\",\"text\":\"<p>terms</p>\"}}";

    private MockWebServer server;
    /**
     * These fields are volatile because the dispatcher reads them on the server's thread while the
     * test thread writes them.
     */
    private volatile int protocolStatus = 200;
    private volatile String protocol = AGREEMENT;
    private volatile String config = "{\"code\":\"0\"}";
    private volatile byte[] image;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/protocol.json")) {
                    return new MockResponse().setResponseCode(protocolStatus).setBody(protocol);
                } else if (path.equals("/API-APP/sys/config/getConfigById")) {
                    return new MockResponse().setBody(config);
                } else if (path.startsWith("/API-RESOURCE/webView") && image != null) {
                    return new MockResponse().setHeader("Content-Type", "image/png")
                            .setBody(new Buffer().write(image));
                }
                // The default code "0" answer covers every other path, including config when no
                // test overrides it.
                return new MockResponse().setBody("{\"code\":\"0\"}");
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static WelcomeActivity start() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    /** Idles the main looper until c gives a non-null, non-false value; null after ~5 s. */
    private static <T> T waitFor(Callable<T> c) throws Exception {
        // That is 100 rounds with a 50 ms sleep after each failed check. The looper is idled
        // before each check, so a result that is already posted returns without sleeping.
        // Boolean.FALSE counts as not ready, so boolean conditions also work.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = c.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static String next(WelcomeActivity a) throws Exception {
        Intent i = waitFor(() -> shadowOf(a).getNextStartedActivity());
        // Returns the started screen's class name, or null if nothing started within the wait.
        return i == null ? null : i.getComponent().getClassName();
    }

    /** A new ver shows the agreement and nothing opens before it is answered; disagree opens nothing, agree saves ver and opens the screen the refused licence chose. */
    @Test
    public void agreementDisagreeThenAgree() throws Exception {
        WelcomeActivity first = start();
        Dialog d1 = waitFor(ShadowDialog::getLatestDialog);
        // The dialog is up but no screen has started: the jump waits for an answer.
        assertNull(shadowOf(first).getNextStartedActivity());
        assertTrue(d1 instanceof WebViewDialog);
        WebView text = d1.findViewById(R.id.webview_content);
        // The agreement's text field is loaded into the dialog's WebView as data.
        assertEquals("<p>terms</p>", shadowOf(text).getLastLoadDataWithBaseURL().data);
        d1.findViewById(R.id.webview_cancel).performClick();
        assertFalse(d1.isShowing());
        // Sleeping past the 2-second delay shows that disagreeing never schedules the jump.
        Thread.sleep(2300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(first).getNextStartedActivity());
        assertNull(AppPrefs.getSavedVersion());

        WelcomeActivity second = start();
        // d1 stays the latest dialog until another is shown, so this waits for a different one.
        Dialog d2 = waitFor(() -> ShadowDialog.getLatestDialog() != d1 ? ShadowDialog.getLatestDialog() : null);
        assertNotNull(d2);
        d2.findViewById(R.id.webview_confirm).performClick();
        // The confirm click saves ver at once, before any further idling.
        assertEquals("2", AppPrefs.getSavedVersion());
        assertEquals(NativeWebActivity.class.getName(), next(second));
        Thread.sleep(2300);
        shadowOf(Looper.getMainLooper()).idle();
        // After a further 2-second wait nothing else has started, so agreeing opens exactly one
        // screen.
        assertNull(shadowOf(second).getNextStartedActivity());
        // Two starts but a count of 1: the start that was refused did not add to it.
        assertEquals(1, AppPrefs.getLaunchCount());
    }

    /** The saved ver skips the dialog, one screen (NativeWebActivity, licence refused) after 2 s; a config code other than "1" keeps the logo hidden; the bridge reports launch count and versionName. */
    @Test
    public void sameVersionJumpsAfterTwoSeconds() throws Exception {
        // The saved version equals the agreement's ver, so no dialog is shown.
        AppPrefs.saveVersion("2");
        long t0 = System.currentTimeMillis();
        WelcomeActivity a = start();
        Intent web = waitFor(() -> shadowOf(a).getNextStartedActivity());
        assertEquals(NativeWebActivity.class.getName(), web.getComponent().getClassName());
        // 1900 ms rather than 2000 leaves slack for clock granularity around the 2-second delay.
        assertTrue(System.currentTimeMillis() - t0 >= 1900);
        assertNull(ShadowDialog.getLatestDialog());
        // The default config answer's code "0" keeps the logo hidden.
        assertEquals(View.GONE, a.findViewById(R.id.splash_logo_imageview).getVisibility());
        assertEquals(1, AppPrefs.getLaunchCount());

        NativeWebActivity screen = Robolectric.buildActivity(NativeWebActivity.class, web).setup().get();
        NativeWebActivity.JsBridge bridge = (NativeWebActivity.JsBridge)
                shadowOf((WebView) screen.findViewById(R.id.webView)).getJavascriptInterface("android");
        // The bridge reports the launch count that WelcomeActivity stored.
        assertEquals(1, bridge.getAppStartNumber());
        assertEquals("1.0.0", bridge.getAppVersion());
    }

    /** Bad code, bad JSON and HTTP error each toast, clear the saved ver and open one screen after 2 s. */
    @Test
    public void protocolErrors() throws Exception {
        // Each case gives a status, a body and the expected start of the toast. A prefix is
        // matched because the parse failure adds exception text after the message.
        String[][] cases = {
                {"200", "{\"code\":\"7\"}", "接口返回code错误：7"},
                {"200", "not json", "解析数据过程中发生意外:"},
                {"500", "", "服务器异常，错误码：500"}};
        for (String[] c : cases) {
            protocolStatus = Integer.parseInt(c[0]);
            protocol = c[1];
            // A version is saved every round so its clearing can be seen each time.
            AppPrefs.saveVersion("1");
            // Resetting makes the latest toast belong to this round.
            ShadowToast.reset();
            WelcomeActivity a = start();
            String toast = waitFor(ShadowToast::getTextOfLatestToast);
            assertTrue(toast, toast.startsWith(c[2]));
            assertNull(AppPrefs.getSavedVersion());
            assertEquals(NativeWebActivity.class.getName(), next(a));
        }
        // Three starts that each opened a screen give a count of 3.
        assertEquals(3, AppPrefs.getLaunchCount());
    }

    /** Without network MainActivity opens after 2 s and nothing is requested. */
    @Test
    public void offlineOpensMainActivity() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the activity go to MainActivity instead of NativeWebActivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        long t0 = System.currentTimeMillis();
        WelcomeActivity a = start();
        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(System.currentTimeMillis() - t0 >= 1900);
        assertEquals(1, AppPrefs.getLaunchCount());
        // Zero requests: offline, neither the protocol nor the config is fetched.
        assertEquals(0, server.getRequestCount());
    }

    /** The config call names the image; Glide loads it from the server at the screen's size and the logo shows. */
    @Test
    public void splashImageFromConfig() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // An 8x8 red PNG, served for any webView fid once this field is set.
        image = png.toByteArray();
        // configValue names the image id, img7, that is then requested as a fid.
        config = "{\"code\":\"1\",\"data\":{\"configValue\":\"img7\"}}";
        WelcomeActivity a = start();
        ImageView splash = a.findViewById(R.id.splashImageview);
        // The cast unboxes the Integer. waitFor gives null while the logo is not yet visible, and
        // VISIBLE once it is.
        assertEquals(View.VISIBLE, (int) waitFor(() -> {
            View logo = a.findViewById(R.id.splash_logo_imageview);
            return logo.getVisibility() == View.VISIBLE ? View.VISIBLE : null;
        }));
        assertNotNull(waitFor(() -> splash.getDrawable() instanceof BitmapDrawable));
        Bitmap shown = ((BitmapDrawable) splash.getDrawable()).getBitmap();
        // The shown bitmap has the display's size in pixels, not the 8x8 source, so it was loaded
        // at the screen's size.
        assertEquals(a.getResources().getDisplayMetrics().widthPixels, shown.getWidth());
        assertEquals(a.getResources().getDisplayMetrics().heightPixels, shown.getHeight());

        Map<String, String> requests = new HashMap<>();
        // All recorded requests are drained into a map keyed by method and path, with each body as
        // its value.
        for (int i = server.getRequestCount(); i > 0; i--) {
            RecordedRequest r = server.takeRequest();
            requests.put(r.getMethod() + " " + r.getPath(), r.getBody().readUtf8());
        }
        // The config call is a POST whose form body asks for WELCOME_IMAGE_ID.
        assertEquals("id=WELCOME_IMAGE_ID", requests.get("POST /API-APP/sys/config/getConfigById"));
        assertTrue(requests.containsKey("GET /API-RESOURCE/webView?fid=img7"));
    }
}
