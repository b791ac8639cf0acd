/*
 * Robolectric tests for MainActivity, which shows a WebView with a splash view on top of it. Each
 * test builds a fresh activity and finds the WebView and the splash by their position in the
 * content view. It then calls the WebView client, the chrome client, the "AndroidScreen" bridge or
 * onBackPressed directly, and advances the paused main looper to fire delayed tasks. Scripts the
 * activity evaluates are read back from the WebView shadow and run in Rhino against FAKE_PAGE, so
 * the injected JavaScript's own behaviour is checked too.
 */
package com.torvenor.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tests mask the window flags with this before comparing, so other bits the activity sets do
     * not break the check. Tests of the restored state compare all flags against
     * SYSTEM_UI_FLAG_VISIBLE instead.
     */
    private static final int HIDDEN_UI = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    // A small page for the scripts: records style, bridge calls and clicks; the test drives the timer and events.
    private static final String FAKE_PAGE =
        "var calls=[],ticks=[],listeners={},classes={},clicked=false;" +
        "var window={AndroidScreen:{landscape:function(){calls.push('landscape')},portrait:function(){calls.push('portrait')}}};" +
        "var document={head:{appendChild:function(e){calls.push(e.id)}},getElementById:function(){return null}," +
        "createElement:function(){return {}},addEventListener:function(n,f){listeners[n]=f}," +
        "querySelector:function(q){return q=='.art-icon-fullscreen'?{click:function(){clicked=true}}:(classes[q]||null)}};" +
        "function setInterval(f){ticks.push(f)}";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView wv;
    private View splash;
    /**
     * Uptime taken before setup(), so the ten-second splash test counts the time spent creating
     * the activity as well.
     */
    private long launched;

    @Before
    public void start() {
        launched = SystemClock.uptimeMillis();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Relies on the activity's content child holding the WebView at index 0 and the splash at
        // index 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        wv = (WebView) root.getChildAt(0);
        splash = root.getChildAt(1);
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms and runs every task that falls due, which is how
        // postDelayed callbacks in the activity fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void pageFinished() {
        // Robolectric's WebView loads nothing, so the test calls the client's onPageFinished to
        // stand in for a finished load.
        wv.getWebViewClient().onPageFinished(wv, "http://site.example");
    }

    private void bridge(String method) throws Exception {
        // The bridge object is found by reflection, by its registered name and a public
        // no-argument method; a wrong name throws NoSuchMethodException.
        Object screen = shadowOf(wv).getJavascriptInterface("AndroidScreen");
        screen.getClass().getMethod(method).invoke(screen);
    }

    private int uiFlags() {
        return activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    private static String runJs(String... scripts) {
        Context cx = Context.enter();
        try {
            cx.setInterpretedMode(true);
            Scriptable scope = cx.initStandardObjects();
            Object result = null;
            // All scripts share one scope in order, so the patch sees FAKE_PAGE's globals and the
            // last expression becomes the returned string.
            for (String s : scripts) result = cx.evaluateString(scope, s, "page", 1, null);
            return Context.toString(result);
        } finally {
            // Paired with Context.enter in the finally block so the thread's Rhino context is
            // released even if a script throws.
            Context.exit();
        }
    }

    @Test
    public void startsTheSiteUnderTheSplash() {
        assertEquals("http://site.example", shadowOf(wv).getLastLoadedUrl());
        WebSettings s = wv.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertFalse(s.getMediaPlaybackRequiresUserGesture());
        assertTrue(s.getLoadWithOverviewMode());
        assertTrue(s.getUseWideViewPort());
        assertTrue(s.getAllowFileAccess());
        assertEquals(WebSettings.LOAD_NO_CACHE, s.getCacheMode());
        assertNotNull(shadowOf(wv).getJavascriptInterface("AndroidScreen"));
        // 1001 to 1003 are ids the activity gives the splash logo, title and tagline views.
        ImageView logo = splash.findViewById(1001);
        assertEquals(R.mipmap.ic_launcher, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.app_name), ((TextView) splash.findViewById(1002)).getText().toString());
        assertEquals("想看就看 · 全网最新影视免费在线观看", ((TextView) splash.findViewById(1003)).getText().toString());
    }

    @Test
    public void splashStaysTwoAndAHalfSecondsThenGoesOnceThePageIsDone() {
        pageFinished();
        idle(100);
        assertNotNull(splash.getParent());
        // 100 + 2500 ms after the page finished, more than the 2.5 s hold, so the splash must have
        // been removed by now.
        idle(2500);
        assertNull(splash.getParent());
    }

    @Test
    public void splashPulsesWhileLoadingAndIsForcedAwayAtTenSeconds() {
        // With no page finished, the logo's animation at 1.5 s must repeat indefinitely.
        idle(1500);
        assertEquals(Animation.INFINITE, splash.findViewById(1001).getAnimation().getRepeatCount());
        while (SystemClock.uptimeMillis() < launched + 9900) idle(100);
        assertNotNull(splash.getParent());
        // At 9.9 s the splash is still there; a further second passes the 10 s mark, where it is
        // removed even though no load finished.
        idle(1000);
        assertNull(splash.getParent());
    }

    @Test
    public void destroyDestroysTheWebView() {
        controller.destroy();
        assertTrue(shadowOf(wv).wasDestroyCalled());
    }

    @Test
    public void everyPageLoadGetsThePatch() {
        pageFinished();
        String patch = shadowOf(wv).getLastEvaluatedJavascript();
        assertTrue(patch.contains("__fsWatch"));
        // Evaluating "1" changes the last evaluated script, so the assert below only passes if the
        // second page load injects the same patch again.
        wv.evaluateJavascript("1", null);
        wv.getWebViewClient().onPageFinished(wv, "http://site.example/#/play?id=1");
        assertEquals(patch, shadowOf(wv).getLastEvaluatedJavascript());
    }

    @Test
    public void pageScriptsWatchThePlayerAndLeaveItsFullscreen() throws Exception {
        pageFinished();
        String patch = shadowOf(wv).getLastEvaluatedJavascript();
        bridge("landscape");
        activity.onBackPressed();
        String exit = shadowOf(wv).getLastEvaluatedJavascript();
        // Expected trace: the patch appends an element with id appfix. The interval callback then
        // calls landscape when .art-fullscreen appears and portrait when it goes. After that, the
        // fullscreenchange listener calls landscape when document.fullscreenElement is set and
        // portrait when it is null.
        assertEquals("appfix,landscape,portrait,landscape,portrait", runJs(FAKE_PAGE, patch,
                "classes['.art-fullscreen']={};ticks[0]();classes={};ticks[0]();" +
                "document.fullscreenElement={};listeners.fullscreenchange();" +
                "document.fullscreenElement=null;listeners.fullscreenchange();calls.join()"));
        // The script evaluated on back, run against a page where the fullscreen selector matches,
        // must click the fullscreen icon.
        assertEquals("true", runJs(FAKE_PAGE, "classes['.art-fullscreen,.art-fullscreen-web']={}", exit, "clicked"));
    }

    @Test
    public void bridgeTurnsTheScreenAndHidesOrShowsTheSystemUi() throws Exception {
        bridge("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(HIDDEN_UI, uiFlags() & HIDDEN_UI);
        bridge("portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, uiFlags());
    }

    @Test
    public void videoFullscreenCoversTheWindowOnceAndLeaves() {
        WebChromeClient chrome = wv.getWebChromeClient();
        View video = new View(activity);
        View second = new View(activity);
        boolean[] hidden = new boolean[2];
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(HIDDEN_UI, uiFlags() & HIDDEN_UI);
        // A second custom view while one is shown has its callback called at once and is never
        // attached.
        chrome.onShowCustomView(second, () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertNull(second.getParent());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, uiFlags());
    }

    @Test
    public void backLeavesFullscreenThenGoesBackThenHomeThenFinishes() throws Exception {
        View video = new View(activity);
        wv.getWebChromeClient().onShowCustomView(video, () -> {});
        bridge("landscape");
        // With both a custom view and bridge landscape active, the first back only hides the
        // video.
        activity.onBackPressed();
        assertNull(video.getParent());
        activity.onBackPressed();
        // The second back, still in bridge landscape, evaluates the script that clicks the
        // player's fullscreen icon.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("art-icon-fullscreen"));

        shadowOf(wv).pushEntryToHistory("http://site.example");
        shadowOf(wv).pushEntryToHistory("http://site.example/#/movie");
        activity.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());

        wv.loadUrl("http://site.example/#/play?id=1");
        activity.onBackPressed();
        // On a play route, back rewrites the hash to the root route instead of finishing.
        assertEquals("location.hash='#/';", shadowOf(wv).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
        wv.loadUrl("http://site.example/#/");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
