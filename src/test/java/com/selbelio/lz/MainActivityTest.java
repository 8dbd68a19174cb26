/*
 * Robolectric tests drive MainActivity through its real lifecycle and check what its full-screen
 * WebView does: its settings, serving CDN scripts from assets, script injection after a page
 * loads, error toasts, pinch and ctrl-wheel zoom, back handling and teardown. Every test starts
 * from launch(), which brings the activity up and takes the WebView from the content frame. Zoom
 * tests call layOut() first so the view has a width. Scale changes reach the page only as
 * evaluated JavaScript, so helpers idle the main looper and read the last script from the shadow.
 */
package com.selbelio.lz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Scanner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void launch() {
        // setup() runs the activity through create, start and resume, so everything MainActivity
        // does on launch has happened before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The WebView must be the first direct child of the content frame; if the activity wrapped
        // it in another layout, this cast would fail in every test.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowWebView = shadowOf(webView);
    }

    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * A Boolean rather than a boolean, so null means the call was never made and the test can
         * tell that apart from an explicit false.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebView.class)
    public void launchShowsTheSiteFullScreen() {
        assertEquals(activity.getString(R.string.app_name), activity.getTitle());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().startsWith("Mozilla/5.0 (X11; Linux x86_64)"));
        assertNotNull(shadowWebView.getLastLoadedUrl());
        assertEquals(Boolean.FALSE, DebuggingWebView.debugging);
    }

    @Test
    public void cdnScriptsAreServedFromAssets() {
        WebViewClient client = shadowWebView.getWebViewClient();
        WebResourceResponse marked = client.shouldInterceptRequest(webView,
                request("https://cdn.example/ajax/libs/marked/12.0.0/marked.min.js", false));
        assertEquals("application/javascript", marked.getMimeType());
        assertTrue(read(marked.getData()).contains("marked v12.0.0"));
        WebResourceResponse hl = client.shouldInterceptRequest(webView,
                request("https://cdn.example/ajax/libs/highlight.js/11.9.0/highlight.min.js", false));
        assertEquals("application/javascript", hl.getMimeType());
        assertTrue(read(hl.getData()).contains("Highlight.js"));
        assertNull(client.shouldInterceptRequest(webView, request("https://cdn.example/app.js", false)));
    }

    @Test
    public void pageFinishedInjectsMonitorThenBackgroundAndScale() {
        shadowWebView.getWebViewClient().onPageFinished(webView, "https://site.example/");
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("window.__fetchMon"));
        // The paused main looper does not advance the clock, so the next task must be due exactly
        // 150 ms after page finish. runOneTask then runs only that delayed task.
        assertEquals(SystemClock.uptimeMillis() + 150, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("url(data:image/png;base64,iVBORw0KGgo"));
        // With a width of 720 and scale 1, the page width sent to the script equals the view
        // width, hence 720.0.
        layOut();
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("width=720.0,"));
    }

    @Test
    public void loadErrorToastsOnlyForTheMainFrame() {
        WebViewClient client = shadowWebView.getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client.onReceivedError(webView, request("https://site.example/img.png", false), error);
        assertEquals(0, ShadowToast.shownToastCount());
        client.onReceivedError(webView, request("https://site.example/", true), error);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(net::ERR_NAME_NOT_RESOLVED)"));
    }

    @Test
    public void pinchScalesThePageWithinBounds() {
        layOut();
        // Reads the private field by name, so renaming scaleDetector in MainActivity breaks this
        // test.
        ScaleGestureDetector detector = ReflectionHelpers.getField(activity, "scaleDetector");
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        webView.dispatchTouchEvent(touch);
        assertSame(touch, shadowOf(detector).getOnTouchEventMotionEvent());
        ScaleGestureDetector.OnScaleGestureListener listener = shadowOf(detector).getListener();
        // Sets the detector's internal span directly because no real two-finger gesture is fed in.
        // A span of 100 is the baseline for the pinches below.
        ReflectionHelpers.setField(detector, "mCurrSpan", 100f);
        // The first begin is refused and only shows a hint toast; a second begin is accepted.
        assertFalse(listener.onScaleBegin(detector));
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(listener.onScaleBegin(detector));
        // The widths follow 720 divided by span/100, clamped to a scale of 0.3..3. Span 200 gives
        // scale 2 and width 360; 1000 gives 10, clamped to 3 (width 240); 10 gives 0.1, raised to
        // 0.3 (width 2400).
        assertTrue(pinchTo(detector, listener, 200f).contains("width=360.0,"));
        assertTrue(pinchTo(detector, listener, 1000f).contains("width=240.0,"));
        assertTrue(pinchTo(detector, listener, 10f).contains("width=2400.0,"));
    }

    @Test
    public void ctrlWheelStepsTheScaleWithinBounds() {
        layOut();
        // The first ctrl-wheel event is consumed and shows a toast. Since one more notch then
        // gives 1.1, that first event does not change the scale.
        assertTrue(webView.dispatchGenericMotionEvent(wheel(1f, KeyEvent.META_CTRL_ON)));
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(wheelTo(1f, 1).contains("zoom='1.1'"));
        // Thirty notches of 0.1 from 1.1 would pass 3.0, so the result shows the upper clamp.
        // Thirty down from 3.0 would reach 0, so the next check shows the lower clamp of 0.3.
        assertTrue(wheelTo(1f, 30).contains("zoom='3.0'"));
        assertTrue(wheelTo(-1f, 30).contains("zoom='0.3'"));
        // Without ctrl held, the wheel event is not consumed and the WebView scrolls as usual.
        assertFalse(webView.dispatchGenericMotionEvent(wheel(1f, 0)));
    }

    @Test
    public void backGoesBackInHistoryElseAsksTwiceToClose() {
        // With history available, back calls goBack. Without it, the first press only toasts and
        // the second finishes the activity.
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void escGoesBackInHistory() {
        shadowWebView.setCanGoBack(true);
        // Escape is consumed and handled like back when there is history.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
    }

    @Test
    public void closingDestroysTheWebView() {
        // Tearing down must both destroy the WebView and detach it from its parent.
        controller.pause().stop().destroy();
        assertTrue(shadowWebView.wasDestroyCalled());
        assertNull(webView.getParent());
    }

    // Robolectric's WebView gets no frame from layout; give it the width a device's layout would.
    private void layOut() {
        // With mLeft at 0, setting mRight makes getWidth() return 720. Idling then runs the posted
        // work that sends the scale for that width.
        ReflectionHelpers.setField(webView, "mRight", 720);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Applies one scale step and idles so any posted script runs. It returns the last script,
     * which carries the resulting width.
     */
    private String pinchTo(ScaleGestureDetector detector, ScaleGestureDetector.OnScaleGestureListener listener, float span) {
        ReflectionHelpers.setField(detector, "mCurrSpan", span);
        assertTrue(listener.onScale(detector));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowWebView.getLastEvaluatedJavascript();
    }

    /**
     * Each notch must be consumed. The looper idles once at the end, so the returned script
     * reflects the final clamped zoom.
     */
    private String wheelTo(float notch, int notches) {
        for (int i = 0; i < notches; i++) {
            assertTrue(webView.dispatchGenericMotionEvent(wheel(notch, KeyEvent.META_CTRL_ON)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowWebView.getLastEvaluatedJavascript();
    }

    /**
     * Builds a single-pointer mouse scroll event whose vertical axis value is notch; a positive
     * notch zooms in.
     */
    private static MotionEvent wheel(float notch, int metaState) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, notch);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, properties, coords,
                metaState, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }

    /**
     * Every method other than getUrl answers with the boxed mainFrame flag, which is what
     * isForMainFrame needs.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : (Object) mainFrame);
    }

    private static String read(InputStream in) {
        // The \A delimiter makes next() return the whole stream as one token; an empty stream
        // would throw instead of returning an empty string.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}
