/*
 * Checks how MainActivity sets up its WebView and how its WebViewClient answers requests. Each
 * test builds a fresh activity and calls the client's callbacks directly with requests made by
 * request. It then asserts on return values, the visibility of the WebView and error panel, the
 * loaded URL, back handling through evaluated JavaScript, and history after recreation.
 */
package kr.rensavo.ttresult.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://viewer.example/tt-result-app/";
    /**
     * Fields start in declaration order, so the WebView, client and panel all come from this
     * freshly set-up activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Not final, because recreation replaces the WebView.
     */
    private WebView web = Device.web(controller.get());
    private final WebViewClient client = shadowOf(web).getWebViewClient();
    /**
     * The error panel is the second child of the layout that holds the WebView.
     */
    private final LinearLayout panel = (LinearLayout) ((LinearLayout) web.getParent()).getChildAt(1);

    /** A request as the web engine hands it to the client. */
    static WebResourceRequest request(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void opensTheLockedDownViewer() {
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        var params = (LinearLayout.LayoutParams) web.getLayoutParams();
        // A zero height with weight 1 lets the WebView take the space the panel leaves free.
        assertEquals(0, params.height);
        assertEquals(1f, params.weight, 0);
        assertEquals(View.GONE, panel.getVisibility());
        // Cookies are switched off for the whole app.
        assertFalse(CookieManager.getInstance().acceptCookie());
        var settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        // The UA suffix lets the server identify the viewer.
        assertTrue(settings.getUserAgentString().endsWith(" TTResultViewer/0.2"));
    }

    @Test
    public void loadsOnlyGetRequestsUnderTheAppPath() throws Exception {
        // An explicit default port 443 counts as the same origin as no port.
        for (String url : new String[] {HOME + "results?id=1", "https://viewer.example:443/tt-result-app/a.js"}) {
            // False lets the WebView load the page, and null lets the engine fetch the resource as
            // usual.
            assertFalse(url, client.shouldOverrideUrlLoading(web, request("GET", url, true)));
            assertNull(url, client.shouldInterceptRequest(web, request("GET", url, false)));
        }
        // Each refused URL changes one thing: host, scheme, port, user info, a dot-dot step, a
        // backslash, or a path outside the app.
        for (String url : new String[] {"https://other.example/tt-result-app/", "http://viewer.example/tt-result-app/",
                "https://viewer.example:8443/tt-result-app/", "https://user@viewer.example/tt-result-app/",
                "https://viewer.example/tt-result-app/../admin", "https://viewer.example/tt-result-app/a\\b",
                "https://viewer.example/other/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request("GET", url, true)));
        }
        assertTrue(client.shouldOverrideUrlLoading(web, request("POST", HOME, true)));
        // A blocked subresource is answered with a 403 and a short text body instead of being
        // fetched.
        var refused = client.shouldInterceptRequest(web, request("GET", "https://cdn.example/x.js", false));
        assertEquals(403, refused.getStatusCode());
        assertEquals("Read-only viewer", new String(refused.getData().readAllBytes(), "UTF-8"));
        assertEquals(403, client.shouldInterceptRequest(web, request("POST", HOME + "api", false)).getStatusCode());
    }

    @Test
    public void mainPageFailureShowsThePanelAndRetryLoadsHome() {
        // Failures of subresources must not take the page away.
        client.onReceivedError(web, request("GET", HOME + "a.png", false), null);
        client.onReceivedHttpError(web, request("GET", HOME + "a.png", false), null);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The three main-frame failures are a network error, an HTTP error and a TLS error. The
        // TLS handler's proceed throws, so going past the error fails the test, and cancel leaves
        // a tag to prove it was called.
        var failures = new Runnable[] {
                () -> client.onReceivedError(web, request("GET", HOME, true), null),
                () -> client.onReceivedHttpError(web, request("GET", HOME, true), null),
                () -> client.onReceivedSslError(web, new SslErrorHandler() {
                    public void proceed() { throw new AssertionError("proceeded past a TLS error"); }
                    public void cancel() { web.setTag("cancelled"); }
                }, null)};
        for (Runnable failure : failures) {
            // Loading a page other than home first shows that Retry reloads HOME itself.
            web.loadUrl(HOME + "results");
            failure.run();
            assertEquals(View.GONE, web.getVisibility());
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertTrue(((TextView) panel.getChildAt(0)).getText().toString().startsWith("연결을 확인할 수 없습니다"));
            Button retry = (Button) panel.getChildAt(1);
            assertEquals("다시 시도", retry.getText().toString());
            retry.performClick();
            assertEquals(View.VISIBLE, web.getVisibility());
            assertEquals(View.GONE, panel.getVisibility());
            assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        }
        // The TLS failure was cancelled, not ignored.
        assertEquals("cancelled", web.getTag());
    }

    @Test
    public void backClosesADialogThenWalksHistoryThenFinishes() {
        // Two entries allow exactly one step back.
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(HOME + "results");
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        // "true" from the script means an open dialog was closed, so history must not move.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("document.querySelector('dialog[open]').close()", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        // "null" means no dialog was open, so back goes to the previous page.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        // At the first history entry, back finishes the activity.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void recreationRestoresTheHistory() {
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(HOME + "results");
        // Recreation saves and restores state, so the new WebView is fetched again.
        controller.recreate();
        web = Device.web(controller.get());
        assertTrue(web.canGoBack());
        assertEquals(HOME + "results", shadowOf(web).getLastLoadedUrl());
    }
}
