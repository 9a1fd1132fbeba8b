/*
 * Passes the WebView's callbacks to the app's resource-client interface, reducing each request to
 * its URL string. The interface's answers decide whether a navigation is taken over and which
 * response replaces a request. Page start and finish are forwarded after the base class has run,
 * and errors are forwarded only for the main frame.
 */
package jp.pelleria.web.entity;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import jp.pelleria.web.IWebViewResourceClient;

/**
 * WebViewのコールバックをIWebViewResourceClientに渡すWebViewClient
 */
public final class WebViewResourceClient extends WebViewClient {

    private final IWebViewResourceClient resourceClient;
    private final WebView webView;

    public WebViewResourceClient(IWebViewResourceClient resourceClient, WebView webView) {
        this.resourceClient = resourceClient;
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return resourceClient.urlLoading(request.getUrl().toString());
    }

    /**
     * Older API levels call this String overload instead of the request one, so both feed
     * urlLoading and behave alike.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return resourceClient.urlLoading(url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null result lets the WebView fetch the URL itself; the WebView calls this off the main
        // thread.
        return resourceClient.interceptRequest(request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        resourceClient.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        resourceClient.onLoadFinished(url);
    }

    // ページ自体の読み込み失敗のみ通知する（サブリソースの失敗は除く）
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            // getDescription returns a CharSequence, hence String.valueOf.
            resourceClient.onReceivedError(error.getErrorCode(),
                    String.valueOf(error.getDescription()), request.getUrl().toString());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request.isForMainFrame()) {
            // A response can carry null headers; an empty map is passed instead, so receivers need
            // no null check (a 500 response built without headers arrives as {}).
            resourceClient.onReceivedHttpError(request.getUrl().toString(), errorResponse.getStatusCode(),
                    errorResponse.getResponseHeaders() == null
                            ? new HashMap<>() : errorResponse.getResponseHeaders());
        }
    }
}
