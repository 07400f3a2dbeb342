/*
 * Hosts one WebView locked to GET requests for HTTPS pages under the app path on the viewer host,
 * and swaps in a retry panel when the main page fails or TLS fails. Every navigation and
 * subresource request goes through `allowed`. The update page path is not loaded; it starts an
 * `AppUpdater` check instead. Back presses first close an open HTML dialog, then walk WebView
 * history, then finish the activity. The updater lives from `onCreate` to `onDestroy` and is
 * resumed on every `onResume`.
 */
package kr.rensavo.ttresult.viewer;

import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public final class MainActivity extends ComponentActivity {
    private static final String HOME = "https://viewer.example/tt-result-app/";
    private WebView web;
    private LinearLayout errorPanel;
    private AppUpdater updater;

    // Only plain HTTPS pages under the app path on the viewer host may be loaded.
    static boolean allowed(Uri url) {
        return "https".equals(url.getScheme()) && "viewer.example".equals(url.getHost())
                && (url.getPort() == -1 || url.getPort() == 443) && url.getUserInfo() == null
                && url.getPath() != null && url.getPath().startsWith("/tt-result-app/")
                && !url.getPath().contains("..") && !url.getPath().contains("\\");
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        updater = new AppUpdater(this);
        var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // Pads the root by the system bar insets, plus the display cutout on API 30 and up, so the
        // page never sits under them; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                var bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
        // Enabled from the start, so the system default back action never runs while this activity
        // is shown.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            public void handleOnBackPressed() { handleBack(); }
        });
        web = new WebView(this);
        // Zero height with weight 1 lets the WebView take all space left over by the error panel.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setPadding(24, 24, 24, 24);
        var message = new TextView(this);
        message.setText("연결을 확인할 수 없습니다. 네트워크를 확인한 뒤 다시 시도해 주세요.");
        errorPanel.addView(message);
        var retry = new Button(this);
        retry.setText("다시 시도");
        // Retry always reloads HOME, not the page that failed.
        retry.setOnClickListener(v -> { errorPanel.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); web.loadUrl(HOME); });
        errorPanel.addView(retry);
        root.addView(errorPanel);
        errorPanel.setVisibility(View.GONE);
        // CookieManager is process-wide, so this turns off cookies for every WebView in the app.
        CookieManager.getInstance().setAcceptCookie(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        var settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " TTResultViewer/0.2");
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setBuiltInZoomControls(false);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // A GET to the update path is consumed as a command and never navigated to. Any
                // other allowed GET returns false and loads in place. Non-GET or disallowed URLs
                // return true, so they are silently blocked.
                if ("GET".equals(r.getMethod()) && allowed(r.getUrl()) && "/tt-result-app/update".equals(r.getUrl().getPath())) { updater.check(true); return true; }
                return !"GET".equals(r.getMethod()) || !allowed(r.getUrl());
            }
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // This also runs for scripts, images and fetches, so anything outside the allowed
                // scope gets a local 403 instead of reaching the network; null lets the request
                // proceed normally.
                if ("GET".equals(r.getMethod()) && allowed(r.getUrl())) return null;
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                        null, new ByteArrayInputStream("Read-only viewer".getBytes(StandardCharsets.UTF_8)));
            }
            // Cancelling refuses the certificate instead of proceeding past it.
            public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { h.cancel(); showError(); }
            // Subresource failures leave the page visible; only a main-frame failure replaces it
            // with the panel.
            public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { if (r.isForMainFrame()) showError(); }
            public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) { if (r.isForMainFrame()) showError(); }
        });
        // `restoreState` returns null when the bundle holds no usable history, so a fresh start
        // and a failed restore both load HOME.
        if (state == null || web.restoreState(state) == null) web.loadUrl(HOME);
    }

    /**
     * `runOnUiThread` runs the body at once when already on the UI thread and posts it otherwise.
     */
    private void showError() { runOnUiThread(() -> { web.setVisibility(View.GONE); errorPanel.setVisibility(View.VISIBLE); }); }

    private void handleBack() {
        // The script result arrives asynchronously as a JSON string, so the decision is made in
        // the callback. Only the literal "true" closes a dialog. Any other value, such as "null"
        // from a page that cannot answer, falls through to history or finish.
        web.evaluateJavascript("Boolean(document.querySelector('dialog[open]'))", v -> {
            if ("true".equals(v)) web.evaluateJavascript("document.querySelector('dialog[open]').close()", null);
            else if (web.canGoBack()) web.goBack(); else finish();
        });
    }

    /**
     * Saving before super places the WebView history into the same bundle that `onCreate` later
     * restores.
     */
    protected void onSaveInstanceState(Bundle state) { web.saveState(state); super.onSaveInstanceState(state); }
    protected void onResume() { super.onResume(); if (updater != null) updater.resume(); }
    protected void onDestroy() { if (updater != null) updater.close(); web.destroy(); super.onDestroy(); }
}
