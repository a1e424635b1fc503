package com.ixvoro.mail;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * Renders an HTML mail body with scripts, file and content access, storage and
 * cookies off. Inline cid: parts and the bundled font are served from a fixed
 * internal host, remote content loads only when asked for, and links are handed
 * to the host instead of being followed.
 */
final class MailBodyView extends WebView {

    /**
     * inline must return a String mime type and a byte[]; serve casts both without checking.
     */
    interface Host {
        /** @return [mime type, bytes] for a part referenced by its content id, or null. */
        Object[] inline(String cid);
        void link(Uri url);

        /** The render process is gone. */
        void gone();

        void linkMenu(String url);
    }

    private final Host host;
    /**
     * Read by shouldInterceptRequest on a WebView worker thread while show writes it on the UI
     * thread.
     */
    private volatile boolean remote;

    MailBodyView(Context c, Host h) {
        super(c);
        host = h;
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // One page, one view: no implicit window may be granted a life of its own.
        s.setSupportMultipleWindows(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setDomStorageEnabled(false);
        s.setGeolocationEnabled(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSaveFormData(false);
        if (Build.VERSION.SDK_INT >= 26) s.setSafeBrowsingEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // The body follows the system font scale.
        s.setTextZoom(Math.round(c.getResources().getConfiguration().fontScale * 100f));
        // A fixed agent string that carries no device details.
        s.setUserAgentString("Mozilla/5.0 (Linux; Android) AppleWebKit/537.36"
                + " (KHTML, like Gecko) Mobile Safari/537.36 IxvoroMail");
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(false);
        cm.setAcceptThirdPartyCookies(this, false);
        // Transparent so the host's surface shows through.
        setBackgroundColor(0x00000000);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Without a chrome client there are no script dialogs, new windows or permission prompts.
        setWebChromeClient(null);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // Every navigation is stopped, so the view never leaves the loaded body. Links are
                // handed to the host, except links to the internal host, which are dropped.
                if (u != null && !MailHtml.HOST.equals(u.getHost())) host.link(u);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return serve(r);
            }

            /**
             * A malformed body can still kill the renderer; the crash is handled
             * so the app survives, and the host is told.
             */
            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // Deferred so the host does not tear the view down inside the callback.
                post(host::gone);
                return true;
            }
        });

        // Long-press on a link hands its URL to the host's link menu.
        Handler href = new Handler(Looper.getMainLooper(), m -> {
            String u = m.getData().getString("url");
            if (u != null && !u.isEmpty()) host.linkMenu(u);
            return true;
        });
        setOnLongClickListener(v -> {
            HitTestResult hit = getHitTestResult();
            int t = hit.getType();
            if (t == HitTestResult.SRC_ANCHOR_TYPE && hit.getExtra() != null) {
                host.linkMenu(hit.getExtra());
                return true;
            }
            if (t == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                Message m = href.obtainMessage();
                requestFocusNodeHref(m);
                return true;
            }
            return false;
        });
    }

    /**
     * @param loadRemote whether remote content may be fetched
     * @param dark whether algorithmic darkening is allowed
     */
    void show(String html, boolean loadRemote, boolean dark) {
        remote = loadRemote;
        WebSettings s = getSettings();
        // Off until asked: no request leaves for the sender's server just because
        // mail was opened. Inline parts are served by the filter below either way.
        s.setBlockNetworkLoads(!loadRemote);
        s.setMixedContentMode(loadRemote ? WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING))
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(s, dark);
        // The body loads as if from the internal host, so its references to that host reach serve.
        // The ".invalid" name never resolves on a real network.
        loadDataWithBaseURL(MailHtml.BASE, html, "text/html", "utf-8", null);
    }

    /**
     * The whole content allow-list lives here: the fixed internal host carries the
     * font and the cid: parts, remote http(s) GETs pass only when remote content is
     * on, and everything else is turned away.
     */
    private WebResourceResponse serve(WebResourceRequest r) {
        Uri u = r.getUrl();
        String scheme = u == null ? "" : String.valueOf(u.getScheme());

        // Main-frame requests are left to the WebView; navigations away are stopped in
        // shouldOverrideUrlLoading.
        if (r.isForMainFrame()) return null;

        if (u != null && MailHtml.HOST.equals(u.getHost())) {
            // Matched on the whole URL, so a query or fragment on the font URL misses it and falls
            // through to the cid lookup.
            String path = u.toString();
            if (MailHtml.FONT.equals(path)) {
                try {
                    return new WebResourceResponse("font/ttf", null,
                            getContext().getAssets().open("fonts/Inter.ttf"));
                } catch (IOException e) {
                    return blocked();
                }
            }
            String cid = MailHtml.cidOf(path);
            Object[] part = cid == null ? null : host.inline(cid);
            // Only the parts that arrived; an unknown content id is denied.
            if (part == null) return blocked();
            return new WebResourceResponse((String) part[0], null,
                    new ByteArrayInputStream((byte[]) part[1]));
        }

        // Remote subresources only when remote content is on, and only plain GETs
        // over http(s).
        if (remote && ("https".equals(scheme) || "http".equals(scheme))
                && "GET".equals(r.getMethod()))
            return null;

        // Other schemes, other methods, and remote content while remote is off all end here.
        return blocked();
    }

    private static WebResourceResponse blocked() {
        // An explicit 403 with an empty body ends the request at once, instead of passing it to
        // the network.
        return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
}
