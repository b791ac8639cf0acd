/*
 * Hosts one full-screen WebView that loads a remote site, with a native splash overlay drawn on
 * top until the page is ready. onCreate sets up the WebView, builds the splash, starts the load
 * and starts a 150 ms polling loop. Both onPageFinished and the poll go through maybeHideSplash,
 * which fades the splash only after the page has finished and SPLASH_MIN_MS has passed; the poll
 * also forces the splash away after SPLASH_MAX_MS. Fullscreen video is handled two ways:
 * WebChromeClient custom views, and a script injected after each load that calls the AndroidScreen
 * bridge to switch orientation and system bars. onBackPressed unwinds these states before
 * navigating back or leaving.
 */
package com.torvenor.movie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {

    private WebView wv;
    /**
     * Non-null only while a WebChromeClient fullscreen view is attached to the decor view;
     * onBackPressed checks it first.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private static final long SPLASH_MIN_MS = 2500;
    private static final long SPLASH_MAX_MS = 10000;
    private long startMs;
    /**
     * Set by onPageFinished; together with startMs it gates maybeHideSplash and keeps the pulse
     * animation from starting.
     */
    private boolean pageLoaded = false;

    private View splashView;
    /**
     * Set once by hideSplash, so the fade, the removal and the polling loop each end at most once.
     */
    private boolean splashGone = false;
    /**
     * Bound to the main looper so the poll and pulse runnables touch views on the UI thread;
     * cleared in onDestroy.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Written from the JavaScript bridge thread and read in onBackPressed on the UI thread, hence
     * volatile.
     */
    private volatile boolean jsFullscreen = false;

    // Injected after each page load: adds a tab-wrapping style and watches the player's fullscreen state.
    private static final String PATCH_JS =
        "(function(){try{" +
        "var s=document.getElementById('appfix');if(!s){s=document.createElement('style');s.id='appfix';s.type='text/css';" +
        "s.textContent='.grid-tabs{flex-wrap:wrap !important;row-gap:8px !important;}';document.head.appendChild(s);}" +
        "if(!window.__fsWatch){window.__fsWatch=1;var last=false;" +
        "function isFs(){return !!(document.querySelector('.art-fullscreen')||document.querySelector('.art-fullscreen-web'));}" +
        "function setOri(land){try{if(window.AndroidScreen){if(land&&!last){window.AndroidScreen.landscape();last=true;}else if(!land&&last){window.AndroidScreen.portrait();last=false;}}}catch(e){}}" +
        "setInterval(function(){try{var now=isFs();if(now!==last){setOri(now);}}catch(e){}},400);" +
        "document.addEventListener('fullscreenchange',function(){try{var fs=!!(document.fullscreenElement||document.webkitFullscreenElement);if(fs!==last){setOri(fs);}}catch(e){}});" +
        "}}catch(e){}})()";

    /**
     * Switches between immersive sticky mode (status and navigation bars hidden, layout drawn
     * behind them) and the default visible bars; the LAYOUT flags keep content from jumping when
     * the bars toggle.
     */
    private void hideSystemUi(boolean on) {
        getWindow().getDecorView().setSystemUiVisibility(
            on ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
               : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Exposed to page script as window.AndroidScreen; the injected watcher calls landscape only on
     * a change into fullscreen and portrait only on a change out of it, so each call is one
     * transition.
     */
    private class AndroidScreen {
        @JavascriptInterface
        public void landscape() {
            jsFullscreen = true;
            // Bridge calls arrive off the UI thread, so the orientation and window flag changes
            // are posted to it, while jsFullscreen is set at once so an immediate back press sees
            // the new state.
            runOnUiThread(new Runnable() { public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                hideSystemUi(true);
            }});
        }
        @JavascriptInterface
        public void portrait() {
            jsFullscreen = false;
            runOnUiThread(new Runnable() { public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                hideSystemUi(false);
            }});
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        wv = new WebView(this);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page start video playback without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // With the wide viewport below, this scales the page to fit the screen width.
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setAllowFileAccess(true);
        // Fetches from the network on every load instead of using the HTTP cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The name must match window.AndroidScreen as used in PATCH_JS.
        wv.addJavascriptInterface(new AndroidScreen(), "AndroidScreen");

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageLoaded = true;
                // If SPLASH_MIN_MS has not yet elapsed this returns early, and the polling loop
                // hides the splash later.
                maybeHideSplash();
                // Runs after every finished load; the appfix id and the window.__fsWatch flag keep
                // a document from getting a second style or watcher.
                view.evaluateJavascript(PATCH_JS, null);
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback cb) {
                // Only one custom view is kept; a second request is refused by telling its
                // callback that it is already hidden.
                if (customView != null) { cb.onCustomViewHidden(); return; }
                customView = view;
                customViewCallback = cb;
                ((FrameLayout) getWindow().getDecorView())
                    .addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Matches AndroidScreen.landscape, so both fullscreen paths leave the screen in
                // the same state.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                hideSystemUi(true);
            }
            @Override
            public void onHideCustomView() {
                if (customView == null) return;
                // A failed removal is ignored so the state below is still reset and the callback
                // still fires.
                try { ((FrameLayout) getWindow().getDecorView()).removeView(customView); } catch (Exception ignored) {}
                customView = null;
                // Tells WebView the fullscreen view is gone so it can return to inline playback.
                if (customViewCallback != null) customViewCallback.onCustomViewHidden();
                customViewCallback = null;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                hideSystemUi(false);
            }
        });

        FrameLayout root = new FrameLayout(this);
        root.addView(wv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The splash is added after the WebView, so it draws on top inside the FrameLayout.
        buildSplash(root);
        setContentView(root);

        // Taken just before loadUrl; both splash limits are measured from here with uptimeMillis,
        // which does not count deep sleep.
        startMs = SystemClock.uptimeMillis();
        wv.loadUrl("http://site.example");
        playSplashAnimation();

        // Poll until the splash can go, forcing it away after SPLASH_MAX_MS.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: the page finishes at 1200 ms, so the call from onPageFinished returns
                // early; the tick near 2550 ms is past the 2500 ms minimum and hides the splash.
                // If the page never finishes, the first tick at or after 10000 ms hides it anyway.
                maybeHideSplash();
                // Rescheduling stops once the splash is gone, whichever path hid it.
                if (!splashGone) {
                    if (SystemClock.uptimeMillis() - startMs >= SPLASH_MAX_MS) hideSplash();
                    else handler.postDelayed(this, 150);
                }
            }
        }, 150);
    }

    /**
     * Builds a full-screen colored overlay with a centered column of logo, title and tagline, adds
     * it over root and keeps it in splashView; ids 1001 to 1003 let playSplashAnimation find the
     * three children.
     */
    private void buildSplash(FrameLayout root) {
        FrameLayout bg = new FrameLayout(this);
        bg.setBackgroundColor(Color.parseColor("#141820"));

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView iv = new ImageView(this);
        iv.setImageResource(R.mipmap.ic_launcher);
        iv.setId(1001);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(dp(110), dp(110));
        ip.gravity = Gravity.CENTER;
        iv.setLayoutParams(ip);
        box.addView(iv);

        TextView title = new TextView(this);
        title.setId(1002);
        title.setText("吾爱看电影");
        title.setTextColor(Color.WHITE);
        title.setTextSize(24f);
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Margins go through dp(), so the spacing scales with screen density.
        tp.topMargin = dp(14);
        title.setLayoutParams(tp);
        box.addView(title);

        TextView sub = new TextView(this);
        sub.setId(1003);
        sub.setText("想看就看 · 全网最新影视免费在线观看");
        sub.setTextColor(Color.parseColor("#9AA3B2"));
        sub.setTextSize(13f);
        sub.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        sp.topMargin = dp(10);
        sub.setLayoutParams(sp);
        box.addView(sub);

        bg.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(bg, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Stored so the animation, hide and removal code can reach the overlay.
        splashView = bg;
    }

    private void playSplashAnimation() {
        // Animation errors are swallowed, so the splash then just shows without motion.
        try {
            View iv = splashView.findViewById(1001);
            if (iv != null) {
                // The logo grows from 78% to full size while fading in over 700 ms; the title and
                // tagline fade in over 600 ms, starting 350 ms and 550 ms later, so they finish
                // near 950 ms and 1150 ms.
                AnimationSet as = new AnimationSet(true);
                ScaleAnimation sc = new ScaleAnimation(0.78f, 1f, 0.78f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                sc.setDuration(700);
                AlphaAnimation al = new AlphaAnimation(0f, 1f);
                al.setDuration(700);
                as.addAnimation(sc);
                as.addAnimation(al);
                iv.startAnimation(as);
            }
            View t = splashView.findViewById(1002);
            if (t != null) {
                AlphaAnimation a = new AlphaAnimation(0f, 1f);
                a.setDuration(600);
                a.setStartOffset(350);
                t.startAnimation(a);
            }
            View st = splashView.findViewById(1003);
            if (st != null) {
                AlphaAnimation a = new AlphaAnimation(0f, 1f);
                a.setDuration(600);
                a.setStartOffset(550);
                st.startAnimation(a);
            }
        } catch (Exception ignored) {}

        // If the page is still loading, keep the logo pulsing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs once at SPLASH_MIN_MS; if the page has already loaded, the splash is about
                // to be hidden, so no pulse is started.
                if (splashGone || pageLoaded || splashView == null) return;
                try {
                    View iv = splashView.findViewById(1001);
                    if (iv != null) {
                        // Grows the logo to 106% and back, 900 ms each way, repeating until the
                        // overlay is removed.
                        ScaleAnimation sc = new ScaleAnimation(1f, 1.06f, 1f, 1.06f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        sc.setDuration(900);
                        sc.setRepeatMode(Animation.REVERSE);
                        sc.setRepeatCount(Animation.INFINITE);
                        iv.startAnimation(sc);
                    }
                } catch (Exception ignored) {}
            }
        }, SPLASH_MIN_MS);
    }

    /**
     * Hides only when the page has finished and at least SPLASH_MIN_MS has passed since startMs;
     * it is called from onPageFinished and from each poll tick, so whichever comes later does the
     * hiding.
     */
    private void maybeHideSplash() {
        if (splashGone || !pageLoaded) return;
        if (SystemClock.uptimeMillis() - startMs < SPLASH_MIN_MS) return;
        hideSplash();
    }

    /**
     * Skips the minimum-time check, which is why the poll calls it directly once SPLASH_MAX_MS is
     * reached.
     */
    private void hideSplash() {
        if (splashGone || splashView == null) return;
        // Set before the fade starts, so repeated calls during the 450 ms fade do nothing.
        splashGone = true;
        try {
            AlphaAnimation a = new AlphaAnimation(1f, 0f);
            a.setDuration(450);
            a.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation x) {}
                public void onAnimationRepeat(Animation x) {}
                public void onAnimationEnd(Animation x) {
                    ((ViewGroup) splashView.getParent()).removeView(splashView);
                }
            });
            // The overlay leaves its parent only when the fade ends; until then it still covers
            // the WebView.
            splashView.startAnimation(a);
        } catch (Exception e) {
            // If the fade cannot be set up, the overlay is removed at once.
            ViewGroup p = (ViewGroup) splashView.getParent();
            if (p != null) p.removeView(splashView);
        }
    }

    /**
     * Converts dp to pixels with rounding; for example, 110 dp at density 2.75 gives 302.5, which
     * rounds to 303.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Unwinds in order: the custom fullscreen view, script-driven player fullscreen, WebView
     * history, a play URL, and finally the default, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // Calls the client's own hide handler, so the view, callback, orientation and bars are
        // reset together.
        if (customView != null) { wv.getWebChromeClient().onHideCustomView(); return; }
        if (jsFullscreen) {
            // Cleared first; the script then clicks the player's fullscreen icon and calls
            // dblclick on the video element if present, and if that leaves fullscreen the page
            // watcher calls AndroidScreen.portrait.
            jsFullscreen = false;
            wv.evaluateJavascript(
                "(function(){try{var a=document.querySelector('.art-fullscreen,.art-fullscreen-web');if(a){" +
                "var cf=document.querySelector('.art-icon-fullscreen');if(cf&&cf.click){cf.click();}" +
                "var v=document.querySelector('.art-video');if(v&&v.dblclick){v.dblclick();}" +
                "}}catch(e){}})()", null);
            return;
        }
        if (wv.canGoBack()) { wv.goBack(); return; }
        String u = wv.getUrl();
        // With no history on a play page, the app goes to the home route instead of leaving; for
        // example, a URL containing #/play?id=5 moves to #/.
        if (u != null && (u.contains("/play") || u.contains("play?id=") || u.contains("#/play"))) {
            wv.evaluateJavascript("location.hash='#/';", null);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending poll and pulse runnables so they never touch views after destruction.
        handler.removeCallbacksAndMessages(null);
        if (wv != null) wv.destroy();
        super.onDestroy();
    }
}
