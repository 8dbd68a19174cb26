/*
 * Hosts one full-screen WebView that loads a decoded start address, sends a desktop user agent and
 * keeps the screen on. Page traffic goes through a WebViewClient that answers two script libraries
 * from bundled assets. After each finished page, that client installs a fetch failure logger and
 * then, 150 ms later, a background stylesheet and a viewport scale. Pinch gestures and Ctrl+scroll
 * both change the shared currentScale field, which applyDpiScale turns into a viewport width and a
 * CSS zoom. Back and Esc walk web history first; with no history, back needs a second press within
 * two seconds to leave.
 */
package com.selbelio.lz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MainActivity extends Activity {

    private WebView webView;
    /**
     * Wall-clock time of the last back press that showed the exit hint; starting at zero makes the
     * first press show the hint instead of exiting.
     */
    private long lastBack = 0;
    /**
     * Shared by the pinch and Ctrl+scroll handlers, so the hint toast appears once per activity
     * instance, and the gesture that shows it does not scale.
     */
    private boolean scaleHintShown = false;

    //解码以异或方式编码存储的字符串
    private static String dec(byte[] enc) {
        // Each byte is masked to 0..255, raised by 3 with wraparound, then XORed with 0x3C and
        // 0x5A (together 0x66); for example 0xFE becomes 0x01 and then 0x67. The bytes are turned
        // into text with the platform default charset.
        byte[] x = new byte[enc.length];
        for (int i = 0; i < enc.length; i++) {
            int b = enc[i] & 0xFF;
            int k = ((b + 3) & 0xFF) ^ 0x3C ^ 0x5A;
            x[i] = (byte) k;
        }
        return new String(x);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //编码后的网址、UA后缀、提示文字
        final String mainUrl = dec(new byte[]{});
        final String uaSuffix = dec(new byte[]{});
        dec(new byte[]{});
        final String fScaleHint = dec(new byte[]{});
        final String toastFail = dec(new byte[]{});

        //全屏沉浸并保持屏幕常亮
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive-sticky hides the status and navigation bars and lets a swipe show them
        // briefly, while the layout flags let content draw beneath them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //预读本地背景图为base64
        try {
            // The whole PNG is read into memory and wrapped as a CSS url() holding a data URI, so
            // the page never requests the file itself; on any failure fBgUri is null and
            // injectBackground does nothing.
            java.io.InputStream in = getAssets().open("img/img2.png");
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[8192]; int n;
            while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
            in.close();
            String b64 = Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP);
            fBgUri = "url(data:image/png;base64," + b64 + ")";
        } catch (Exception e) { fBgUri = null; }

        // Built in code and sized to fill the window; white shows until the page paints.
        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
                webView.setBackgroundColor(Color.WHITE);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                setContentView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Local file URLs are refused, while content URIs, DOM storage, pop-up windows,
        // geolocation and autoplay are allowed.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // WebView's own zoom is off, so scaling happens only through applyDpiScale.
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setLoadsImagesAutomatically(true);
        s.setBlockNetworkImage(false);
        s.setBlockNetworkLoads(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setGeolocationEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setTextZoom(100);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Remote debugging follows the debuggable flag in the application info.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Makes the WebView identify as desktop Chrome on Linux, with the decoded suffix after a
        // space.
        String ua = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 " + uaSuffix;
        s.setUserAgentString(ua);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only.
        cm.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            //关键：拦截marked.min.js和highlight.js的CDN请求，直接用assets本地文件替换
            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, android.webkit.WebResourceRequest request) {
                try {
                    // Called on a WebView background thread for each request. Matching is by
                    // substring, so the host does not matter: a URL ending in "/lib/marked.min.js"
                    // gets the asset, but "marked.min.js?v=1" matches only if it also contains the
                    // versioned path.
                    String u = request.getUrl().toString();
                    //通过 URL 路径片段识别 CDN，匹配任意域名
                    if (u.contains("marked/12.0.0/marked.min.js") || u.endsWith("/marked.min.js")) {
                        java.io.InputStream isMarked = getAssets().open("vendor/marked.min.js");
                        return new android.webkit.WebResourceResponse("application/javascript", "UTF-8", isMarked);
                    }
                    if (u.contains("highlight.js/11.9.0/highlight.min.js") || (u.contains("highlight") && u.endsWith("/highlight.min.js"))) {
                        java.io.InputStream isHl = getAssets().open("vendor/highlight.min.js");
                        return new android.webkit.WebResourceResponse("application/javascript", "UTF-8", isHl);
                    }
                } catch (Throwable ignore) {}
                // A missing asset or any exception lands here, so the request loads from the
                // network as usual.
                return super.shouldInterceptRequest(view, request);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                // Returning false lets the WebView load every link itself, keeping navigation
                // inside the app.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    String url) {
                // Pre-API-24 overload with the same behavior.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //注入fetch错误监控，.json/.md请求失败时输出到控制台
                view.evaluateJavascript("(function(){try{var _of=window.fetch;if(_of&&!window.__fetchMon){window.__fetchMon=1;window.fetch=function(){var args=arguments;return _of.apply(this,args).then(function(r){if(!r.ok && r.url && (r.url.indexOf('.json')>-1 || r.url.indexOf('.md')>-1)){console.error('[lz]fetch failed:'+r.status+' '+r.url);}return r;}).catch(function(e){console.error('[lz]fetch error:'+(e&&e.message?e.message:e));throw e;});}}catch(e){}})();", null);
                //延迟注入背景图和DPI缩放
                view.postDelayed(new Runnable() {
                    // Runs on the UI thread 150 ms after the page finishes: the background first,
                    // then the scale.
                    public void run() { injectBackground(view); applyDpiScale(view); }
                }, 150);
            }

            @Override
            public void onReceivedError(WebView view,
                    WebResourceRequest request,
                    WebResourceError error) {
                // Only main-frame failures show a toast; subresource errors such as failed images
                // are ignored.
                if (request != null && request.isForMainFrame()) {
                    //getDescription需API23
                    String msg = toastFail;
                    try {
                        if (Build.VERSION.SDK_INT >= 23 && error != null) {
                            CharSequence desc = error.getDescription();
                            // With a description D, the toast shows the failure text followed by
                            // (D).
                            if (desc != null) msg = toastFail + "(" + desc + ")";
                        }
                    } catch (Throwable ignore) {}
                    Toast.makeText(MainActivity.this, msg,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
                return super.onConsoleMessage(cm);
            }
        });

        // Loading starts before the gesture listeners are attached; they only change scale, which
        // onPageFinished also reapplies.
        webView.loadUrl(mainUrl);
        //双指缩放：注入DPI viewport覆盖，保持内容比例，只改分辨率
        scaleDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float initScale;
            private float initSpan;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                initSpan = d.getCurrentSpan();
                initScale = currentScale;
                if (!scaleHintShown) {
                    scaleHintShown = true;
                    Toast.makeText(MainActivity.this, fScaleHint, Toast.LENGTH_SHORT).show();
                    // Returning false makes the detector ignore the rest of this gesture, so the
                    // first pinch only shows the hint and scaling starts with the next pinch.
                    return false;
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float span = d.getCurrentSpan();
                float ratio = span / initSpan;
                // Scale is relative to the start of the gesture, not incremental, and is clamped
                // to 0.3..3.0; for example, initScale 1.0 with fingers spreading from 200 to 300
                // px gives 1.5.
                currentScale = Math.max(0.3f, Math.min(3.0f, initScale * ratio));
                webView.post(new Runnable() {
                    public void run() { applyDpiScale(webView); }
                });
                return true;
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                scaleDetector.onTouchEvent(ev);
                // Returning false after feeding the detector leaves the event to the WebView, so
                // scrolling and taps still work.
                return false;
            }
        });

        //鼠标Ctrl+滚轮缩放
                webView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                    @Override
                    public boolean onGenericMotion(View v, MotionEvent e) {
                        boolean ctrl = (e.getMetaState() & KeyEvent.META_CTRL_ON) != 0;
                        if (ctrl && e.getActionMasked() == MotionEvent.ACTION_SCROLL) {
                            float y = e.getAxisValue(MotionEvent.AXIS_VSCROLL);
                            if (!scaleHintShown) {
                                scaleHintShown = true;
                                Toast.makeText(MainActivity.this, fScaleHint, Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            if (y > 0) {
                                // Each scroll notch moves the scale by 0.1 within 0.3..3.0, and a
                                // zero value changes nothing but still reapplies. Float steps
                                // accumulate, so ten steps up from 1.0 land near 2.0, not exactly
                                // on it.
                                currentScale = Math.min(3.0f, currentScale + 0.1f);
                            } else if (y < 0) {
                                currentScale = Math.max(0.3f, currentScale - 0.1f);
                            }
                            webView.post(new Runnable() {
                                public void run() { applyDpiScale(webView); }
                            });
                                return true;
                        }
                        return false;
                    }
                });
    }
    /**
     * Written by both gesture handlers and read by applyDpiScale; it persists across page loads.
     */
    private float currentScale = 1.0f;
    private ScaleGestureDetector scaleDetector;

    private void applyDpiScale(WebView wv) {
        int w = wv.getWidth();
        // Before layout the width is zero, so the call reposts itself on the webView field until a
        // width exists.
        if (w <= 0) { wv.post(new Runnable() { public void run() { applyDpiScale(webView); } }); return; }
        float s = currentScale;
        // Dividing the view width by the scale sets the CSS viewport width; a 1200 px view at
        // scale 1.5 gets width=800, and the same scale is written as zoom on the root element. The
        // meta tag with id __dpi_vp is created once per document and then reused.
        float vw = w / s;
        String js = "(function(){try{" +
            "var s=document.getElementById('__dpi_vp');" +
            "if(!s){s=document.createElement('meta');s.id='__dpi_vp';s.name='viewport';document.head.appendChild(s);}" +
            "s.setAttribute('content','width="+vw+",initial-scale=1.0,maximum-scale=1.0,user-scalable=no');" +
            "document.documentElement.style.zoom='"+s+"';" +
            "document.documentElement.style.transformOrigin='top left';" +
            "}catch(e){}})();";
        wv.evaluateJavascript(js, null);
    }

    //注入背景图样式覆盖网页自身设置，确保一直展示不遮挡内容
    private void injectBackground(WebView view) {
        // Nothing is injected when reading the asset failed.
        if (fBgUri == null) return;
        // The URI is placed inside a single-quoted JavaScript string, so single quotes are
        // escaped.
        String escaped = fBgUri.replace("'", "\\'");
        // The __bg_css element is reused, so later page finishes replace the rules instead of
        // stacking them. The listed content containers get a white background and dark text so
        // they stay readable over the image.
        String js = "(function(){try{var st=document.getElementById('__bg_css');if(!st){st=document.createElement('style');st.id='__bg_css';document.head.appendChild(st);}st.textContent='html{background:#0f0a1e!important;}'+'body{background:#0f0a1e " + escaped + " center center/cover fixed no-repeat!important;background-attachment:fixed!important;}'+'#heroBg{z-index:1;}'+'article,.post-content,.post-card,.card,.section.light,.section.dark{background-color:#fff!important;color:#1a1a1a!important;}';}catch(e){}})();";
        view.evaluateJavascript(js, null);
    }

    private String fBgUri;

    @Override
    public void onBackPressed() {
        //有网页返回则返回网页，否则两秒内再按一次退出
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            long now = System.currentTimeMillis();
            // A second press 1500 ms after the first exits; after 2500 ms the press only resets
            // the timer and shows the hint again.
            if (now - lastBack < 2000) {
                super.onBackPressed();
                finish();
            } else {
                lastBack = now;
                // The hint text is decoded on each press.
                Toast.makeText(this, dec(new byte[]{}), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Esc键：优先返回网页
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // With no history, Esc falls through to the default key handling.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            //先停加载、移除子视图并脱离父布局，再销毁
            webView.stopLoading();
            webView.removeAllViews();
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            // Clearing the field makes the back and Esc handlers skip the WebView if they run
            // after destruction.
            webView = null;
        }
        super.onDestroy();
    }
}
