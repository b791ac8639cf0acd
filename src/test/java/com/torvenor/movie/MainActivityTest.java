package com.torvenor.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView wv;
    private View splash;
    private long launched;

    @Before
    public void start() {
        launched = SystemClock.uptimeMillis();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        wv = (WebView) root.getChildAt(0);
        splash = root.getChildAt(1);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void pageFinished() {
        wv.getWebViewClient().onPageFinished(wv, "http://site.example");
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
        idle(2500);
        assertNull(splash.getParent());
    }

    @Test
    public void splashPulsesWhileLoadingAndIsForcedAwayAtTenSeconds() {
        idle(1500);
        assertEquals(Animation.INFINITE, splash.findViewById(1001).getAnimation().getRepeatCount());
        while (SystemClock.uptimeMillis() < launched + 9900) idle(100);
        assertNotNull(splash.getParent());
        idle(1000);
        assertNull(splash.getParent());
    }

    @Test
    public void destroyDestroysTheWebView() {
        controller.destroy();
        assertTrue(shadowOf(wv).wasDestroyCalled());
    }
}
