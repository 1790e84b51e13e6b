/*
 * Robolectric tests for the web shells: MainActivity around an X5 WebView, NativeWebActivity
 * around the system WebView, and WebDetailActivity. Each test builds an activity and reaches the
 * ShadowWebView, for X5 through the system view it wraps. It then calls the WebViewClient,
 * WebChromeClient, JavaScript bridge or key handling directly, and reads back what the shadow
 * recorded: loaded URLs, evaluated scripts, history and goBack calls. Dialogs, toasts and started
 * intents from the shadow activity are the other observable results. idle() runs work that the
 * bridges post to the main thread before the assertions read the views.
 */
package com.pelrotec.hbgk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelrotec.hbgk.R;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.sdk.WebChromeClient;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {

    /**
     * MainActivity's start URL, which all its same-site links extend.
     */
    private static final String LEARN = "https://learning.example/#";
    /**
     * NativeWebActivity's start URL.
     */
    private static final String PORTAL = "https://portal.example/#";
    private static final String OTHER = "https://other.example/page";
    /**
     * The toast shown on the first back press that would leave the app.
     */
    private static final String AGAIN = "再按一次退出应用";
    /**
     * One ACTION_DOWN back event, reused by every back-key call.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> type) {
        // setup() takes the activity through create, start and resume, so the WebView has loaded
        // its start URL before the test reads it.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static com.tencent.smtt.sdk.WebView x5(Activity a) {
        return (com.tencent.smtt.sdk.WebView) a.findViewById(R.id.webView);
    }

    private static ShadowWebView web(Activity a) {
        View v = a.findViewById(R.id.webView);
        // NativeWebActivity's view is already a system WebView. For MainActivity, the X5 view's
        // getView() gives the system WebView that the shadow wraps.
        return shadowOf((WebView) (v instanceof WebView ? v : x5(a).getView()));
    }

    private static boolean loading() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The loading indicator is the latest dialog, and a dismissed dialog counts as not
        // loading.
        return d != null && d.isShowing();
    }

    /** Counts cancel(); proceed() must never be called. */
    private static class Ssl extends SslErrorHandler implements com.tencent.smtt.export.external.interfaces.SslErrorHandler {
        int cancels;

        @Override
        public void cancel() {
            cancels++;
        }

        @Override
        public void proceed() {
            throw new AssertionError("proceeded on SSL error");
        }
    }

    /** X5 shell loads learning/# with the bridge; loading dialog, error toast, SSL, links (other sites go to the browser), caches on destroy. */
    @Test
    public void mainShell() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        com.tencent.smtt.sdk.WebView w = x5(a);
        ShadowWebView s = web(a);
        assertEquals(LEARN, s.getLastLoadedUrl());
        assertTrue(s.getJavascriptInterface("android") instanceof MainActivity.JsBridge);
        com.tencent.smtt.sdk.WebViewClient client = w.getWebViewClient();
        // onPageStarted shows the loading dialog and onPageFinished hides it.
        client.onPageStarted(w, LEARN, null);
        assertTrue(loading());
        client.onPageFinished(w, LEARN);
        assertFalse(loading());
        // Null request and error arguments are accepted, and the only effect checked is the error
        // toast.
        client.onReceivedError(w, null, null);
        assertEquals("网页加载出错！", ShadowToast.getTextOfLatestToast());
        Ssl ssl = new Ssl();
        client.onReceivedSslError(w, ssl, null);
        assertTrue(ssl.cancels > 0);
        // A link under the start URL is loaded in the same view and reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(w, LEARN + "/news"));
        assertEquals(LEARN + "/news", s.getLastLoadedUrl());
        // Another scheme returns false and loads nothing, leaving it to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(w, "youku://play?vid=1"));
        assertEquals(LEARN + "/news", s.getLastLoadedUrl());
        // Another site is reported as handled but not loaded. It goes out as a started activity
        // whose data is the URL.
        assertTrue(client.shouldOverrideUrlLoading(w, OTHER));
        assertEquals(LEARN + "/news", s.getLastLoadedUrl());
        assertEquals(OTHER, shadowOf(a).getNextStartedActivity().getDataString());
        File db = a.getDatabasePath("webview.db");
        // The database is created first so that its deletion on destroy can be observed.
        a.openOrCreateDatabase("webview.db", 0, null).close();
        assertTrue(db.exists());
        // Destroying the activity removes webview.db, which is how clearing the cache is checked.
        c.pause().stop().destroy();
        assertFalse(db.exists());
    }

    /** System-WebView shell loads portal/# with the bridge; the same client rules and cache clearing. */
    @Test
    public void nativeShell() {
        ActivityController<NativeWebActivity> c = Robolectric.buildActivity(NativeWebActivity.class).setup();
        NativeWebActivity a = c.get();
        ShadowWebView s = web(a);
        WebView w = a.findViewById(R.id.webView);
        assertEquals(PORTAL, s.getLastLoadedUrl());
        assertTrue(s.getJavascriptInterface("android") instanceof NativeWebActivity.JsBridge);
        WebViewClient client = s.getWebViewClient();
        client.onPageStarted(w, PORTAL, null);
        assertTrue(loading());
        client.onPageFinished(w, PORTAL);
        assertFalse(loading());
        client.onReceivedError(w, null, null);
        assertEquals("网页加载出错！", ShadowToast.getTextOfLatestToast());
        Ssl ssl = new Ssl();
        client.onReceivedSslError(w, ssl, null);
        // The system shell cancels exactly once, while the X5 test only requires at least one
        // cancel.
        assertEquals(1, ssl.cancels);
        assertTrue(client.shouldOverrideUrlLoading(w, PORTAL + "/news"));
        assertEquals(PORTAL + "/news", s.getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(w, "youku://play?vid=1"));
        assertEquals(PORTAL + "/news", s.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(w, OTHER));
        assertEquals(PORTAL + "/news", s.getLastLoadedUrl());
        assertEquals(OTHER, shadowOf(a).getNextStartedActivity().getDataString());
        File db = a.getDatabasePath("webview.db");
        a.openOrCreateDatabase("webview.db", 0, null).close();
        assertTrue(db.exists());
        c.pause().stop().destroy();
        assertFalse(db.exists());
    }

    /** phoneColor colours the spacer; white gives dark status icons, another colour light ones; an unparsable one changes nothing. */
    @Test
    public void phoneColor() {
        MainActivity a = start(MainActivity.class);
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) web(a).getJavascriptInterface("android");
        View spacer = a.findViewById(R.id.vw_window);
        View decor = a.getWindow().getDecorView();
        bridge.phoneColor("#336699");
        // The bridge posts its work, so the looper is idled before reading the spacer and the
        // status-bar flag.
        idle();
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) spacer.getBackground()).getColor());
        // A dark colour such as #336699 leaves the light-status-bar flag clear, which gives light
        // icons.
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        bridge.phoneColor("#FFFFFF");
        idle();
        assertEquals(Color.WHITE, ((ColorDrawable) spacer.getBackground()).getColor());
        // White sets the flag, which gives dark icons.
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The three-digit form is not parsed, so the spacer keeps the white from the previous
        // call.
        bridge.phoneColor("#FFF");
        idle();
        assertEquals(Color.WHITE, ((ColorDrawable) spacer.getBackground()).getColor());
    }

    /** Full-screen video in landscape; phonePortrait, onHideCustomView and back on course detail leave it. */
    @Test
    public void fullScreen() {
        MainActivity a = start(MainActivity.class);
        ShadowWebView s = web(a);
        WebChromeClient chrome = x5(a).getWebChromeClient();
        View root = a.findViewById(R.id.rootLayout);
        View video = new View(a);
        // A counter in an array, so the callback lambda can increment it.
        int[] hidden = {0};
        IX5WebChromeClient.CustomViewCallback callback = () -> hidden[0]++;
        // Each round enters full screen again and leaves it a different way: the phonePortrait
        // bridge call, onHideCustomView, or back on a course detail page.
        for (int exit = 0; exit < 3; exit++) {
            chrome.onShowCustomView(video, callback);
            // The video view is added to the root layout, and the orientation switches to
            // landscape.
            assertSame(root, video.getParent());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
            if (exit == 0) {
                ((MainActivity.JsBridge) s.getJavascriptInterface("android")).phonePortrait();
                idle();
            } else if (exit == 1) {
                chrome.onHideCustomView();
            } else {
                s.pushEntryToHistory(LEARN);
                s.pushEntryToHistory(LEARN + "/course/detail?id=3");
                a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
                // Back while full screen on a course detail page only leaves full screen and does
                // not step back in history.
                assertEquals(0, s.getGoBackInvocations());
            }
            assertNull(video.getParent());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
            // exit + 1 checks that every exit path calls the custom-view callback exactly once.
            assertEquals(exit + 1, hidden[0]);
        }
    }

    /** playSound starts a player on assets/prompt.mp3. */
    @Test
    public void playSound() throws Exception {
        NativeWebActivity a = start(NativeWebActivity.class);
        // The transform turns the asset's descriptor into a stable key such as "prompt@" plus its
        // offset, so the media info registered below matches the data source the player is given.
        DataSource.setFileDescriptorTransform((fd, offset) -> "prompt@" + offset);
        AssetFileDescriptor asset = a.getAssets().openFd("prompt.mp3");
        // The registered info gives the clip a 500 ms duration, which lets the shadow player
        // prepare and start instead of failing on unknown media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength()), new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer[] player = {null};
        // The create listener captures the shadow of whatever player the bridge makes.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        ((NativeWebActivity.JsBridge) web(a).getJavascriptInterface("android")).playSound();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }

    /** Back key on exam detail, another page, the start page (twice) and with no history. */
    @Test
    public void backKey() {
        NativeWebActivity a = start(NativeWebActivity.class);
        ShadowWebView s = web(a);
        s.pushEntryToHistory(PORTAL + "/a");
        s.pushEntryToHistory(PORTAL + "/exam/detail?id=7");
        a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        // On an exam detail page back does not call goBack. Instead the page's own goBack() script
        // is evaluated.
        assertEquals("goBack()", s.getLastEvaluatedJavascript());
        s.pushEntryToHistory(PORTAL + "/news");
        // On any other non-start page back calls goBack once.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertEquals(1, s.getGoBackInvocations());
        // This makes the start URL the current page, where back asks for a second press instead of
        // going back.
        s.pushEntryToHistory(PORTAL);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertEquals(AGAIN, ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(a.isFinishing());
        // Still 1: the two presses on the start page toast and then finish, without calling
        // goBack.
        assertEquals(1, s.getGoBackInvocations());

        NativeWebActivity fresh = start(NativeWebActivity.class);
        // Toasts from earlier in the test stay counted, so the check compares against this
        // baseline.
        int toasts = ShadowToast.shownToastCount();
        // With no history at all, back behaves like the start page: the first press toasts and the
        // second finishes.
        fresh.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(fresh.isFinishing());
        fresh.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(fresh.isFinishing());
    }

    /** intentToWebDetail opens the detail page: url, title (hidden without), phoneColor, back to the start URL. */
    @Test
    public void webDetail() {
        MainActivity m = start(MainActivity.class);
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) web(m).getJavascriptInterface("android");
        String url = LEARN + "/notice/1";
        bridge.intentToWebDetail(url, "Notice");
        Intent intent = shadowOf(m).getNextStartedActivity();
        assertEquals(WebDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is passed in, so its URL and title extras reach the detail activity.
        WebDetailActivity d = Robolectric.buildActivity(WebDetailActivity.class, intent).setup().get();
        ShadowWebView s = web(d);
        assertEquals(url, s.getLastLoadedUrl());
        TextView title = d.findViewById(R.id.titleView);
        assertEquals("Notice", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        ((WebDetailActivity.WebJsBridge) s.getJavascriptInterface("android")).phoneColor("#336699");
        idle();
        assertEquals(0, d.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        ((WebDetailActivity.WebJsBridge) s.getJavascriptInterface("android")).phoneColor("#FFF");
        // "#FFF" is not parsed, so the status bar view keeps #336699 from the previous call.
        idle();
        assertEquals(Color.parseColor("#336699"),
                ((ColorDrawable) d.findViewById(R.id.statusBarView).getBackground()).getColor());
        s.pushEntryToHistory(LEARN);
        s.pushEntryToHistory(url);
        s.pushEntryToHistory(url + "/more");
        // The first back goes back from url/more to url, the URL the activity opened with.
        d.onBackPressed();
        assertEquals(1, s.getGoBackInvocations());
        assertFalse(d.isFinishing());
        // At its opening URL back finishes the activity and does not call goBack again.
        d.onBackPressed();
        assertEquals(1, s.getGoBackInvocations());
        assertTrue(d.isFinishing());

        // The overload without a title leaves the title view gone.
        bridge.intentToWebDetail(url);
        WebDetailActivity plain = Robolectric.buildActivity(WebDetailActivity.class,
                shadowOf(m).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, ((TextView) plain.findViewById(R.id.titleView)).getVisibility());
    }
}
