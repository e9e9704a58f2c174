// Stand-in for the WebView's loading, part of the host: Robolectric's WebView loads nothing. A
// shadow that fetches each URL the app loads from this machine and ends in onPageFinished, or, for
// a page that can't be reached, in onReceivedError; loaded data ends in onPageFinished. It runs no
// script: the page's own calls are made by the host program (Phone's "js" command).
package ai.melsato.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Browser extends ShadowWebView {
    @RealObject private WebView view;
    private int loads;
    /** The page shown, as it came: HTML, or the error that stopped it. */
    public volatile String shown = "";

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        int load = ++loads;
        new Thread(() -> {
            String html = null, error = "";
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(10000);
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    html = out.toString(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                error = e.toString();
            }
            String page = html, why = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (load != loads) return;   // stopped, or another load since
                WebViewClient client = getWebViewClient();
                if (page != null) {
                    shown = page;
                    if (client != null) client.onPageFinished(view, url);
                } else {
                    shown = "error: " + why;
                    if (client != null) client.onReceivedError(view, request(url), failure(why));
                }
            });
        }, "webview-load").start();
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
        super.loadDataWithBaseURL(base, data, mime, encoding, history);
        int load = ++loads;
        String url = base == null ? "about:blank" : base;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (load != loads) return;
            shown = data;
            if (getWebViewClient() != null) getWebViewClient().onPageFinished(view, url);
        });
    }

    @Implementation
    protected void stopLoading() { loads++; }

    private static final Pattern DICTATION = Pattern.compile("window\\.seDict\\.(\\w+)\\((.*)\\);\\}\\)\\(\\)$");

    /** Logs what the app hands to the page's dictation and reading aloud. */
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Matcher m = DICTATION.matcher(script);
        if (m.find()) Engine.log("page: seDict." + m.group(1) + "(" + m.group(2) + ")");
        else if (script.startsWith("window.seLettoFine")) Engine.log("page: reading done");
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError failure(String why) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return why; }
        };
    }
}
