/*
 * Wraps a platform WebView for the shared helper base: initWebView builds and configures the view,
 * and the other methods forward loading, reloading, lifecycle, history and script calls to it. The
 * webView field stays null until initWebView runs, so that call must come before any other.
 * Reload, timer, lifecycle and script calls are passed through executeInMainThread, while loading
 * and history calls run on the caller's thread. History lookups each take a fresh copy of the
 * back/forward list, and their URLs go through Str.getNoHashUrlStr.
 */
package jp.pelleria.web.entity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import jp.pelleria.support.Str;
import jp.pelleria.web.WebViewHelperBase;
import jp.pelleria.web.WebViewLoadingStatus;

/**
 * Android標準（WebKit依存）のWebView操作処理簡略化クラス
 */
public final class WebViewHelper extends WebViewHelperBase {

    /**
     * Assigned only in initWebView and dereferenced without a null check everywhere else.
     */
    private WebView webView;
    private Handler mainHandler;

    public WebViewHelper(Activity activity, SharedPreferences pref) {
        super( activity, pref );
        // Bound to the main looper, so anything posted to it runs on the UI thread.
        this.mainHandler = new Handler( Looper.getMainLooper() );
    }

    public WebView getWebView() {
        return this.webView;
    }

    @Override
    protected  void initWebView() {
        this.webView = new WebView( this.getActivity() );

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        this.webView.setLayoutParams( params );

        // This static switch applies to every WebView in the app process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false);
        // With a transparent background, whatever sits behind the view shows wherever the page
        // draws nothing.
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setFocusable(true);
        this.webView.setClickable(true);
        this.webView.setLongClickable(true);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // webView setting
        WebSettings settings = webView.getSettings();
        // JS使用可能
        settings.setJavaScriptEnabled(true);
        // 画像使用可能
        settings.setLoadsImagesAutomatically(true);
        // Set explicitly so network images load together with setLoadsImagesAutomatically(true).
        settings.setBlockNetworkImage(false);
        // ドメインストレージ可能
        settings.setDomStorageEnabled(true);
        // Databaseの使用可能
        settings.setDatabaseEnabled(true);
        // 概観モードで読み込む
        settings.setLoadWithOverviewMode(true);
        // ワイドビューポート有効
        settings.setUseWideViewPort(true);
        // サイズ変更倍率
        settings.setTextZoom(100);

        // ファイルURLから他のファイルへのアクセスは許可しない
        settings.setAllowFileAccessFromFileURLs(false);
    }

    public void setUIClient( WebChromeClient uiClient ) {
        this.getWebView().setWebChromeClient( uiClient );
    }

    public void setResourceClient( WebViewClient resourceClient ) {
        this.getWebView().setWebViewClient( resourceClient );
    }

    @Override
    public void updateStatus( WebViewLoadingStatus toStatus ) {
        this.setStatus( toStatus );
    }

    @Override
    public void load( String url, String feature ) {
        // This call is not routed through executeInMainThread, so the caller must already be on
        // the WebView's thread.
        this.getWebView().loadUrl(url);
    }

    @Override
    public void reload(){
        this.reload( WebSettings.LOAD_DEFAULT );
    }

    @Override
    public void reloadForce(){
        this.reload( WebSettings.LOAD_NO_CACHE );
    }

    @Override
    public void reload( int cacheMode ) {
        this.executeInMainThread(() -> {
            // The cache mode stays on the settings after this reload. For example, reloadForce
            // leaves LOAD_NO_CACHE active for later loads until reload() sets LOAD_DEFAULT again.
            this.getWebView().getSettings().setCacheMode(cacheMode);
            this.getWebView().reload();
        });
    }

    public void requestWithReferrer( String url, String referrer ) {
        Map<String, String> reqMap = new HashMap<>();
        // With a null referrer the map stays empty, so no extra header is sent.
        if( referrer != null ){
            reqMap.put("Referer", referrer );
        }

        this.getWebView().loadUrl(url, reqMap);
    }

    @Override
    public void pauseTimers(){
        this.executeInMainThread(() -> this.getWebView().pauseTimers());
    }

    @Override
    public void resumeTimers() {
        this.executeInMainThread(() -> this.getWebView().resumeTimers());
    }

    @Override
    public void onPause() {
        // The pause is posted through executeInMainThread, but pauseJS and suspendJS are called
        // directly right after it.
        this.executeInMainThread(() -> this.getWebView().onPause());
        this.pauseJS();
        this.suspendJS();
    }

    @Override
    public void onResume() {
        // The WebView resume is posted, and then resumeJS runs on the current thread.
        this.executeInMainThread(() -> this.getWebView().onResume());
        this.resumeJS();
    }


    @Override
    public void clearHistory(){
        this.getWebView().clearHistory();
    }

    @Override
    public WebBackForwardList copyBackForwardList() {
        return this.getWebView().copyBackForwardList();
    }

    @Override
    public String getCurrentUrlStr(){
        // The current item is read from a fresh snapshot of the history, taken at the time of the
        // call.
        WebHistoryItem item = this.getBackForwardList().getCurrentItem();
        // With no current history item there is no URL, so null is returned.
        if( item == null ){
            return null;
        }

        return Str.getNoHashUrlStr( item.getUrl() );
    }

    @Override
    protected String getNoHashUrlStr( int index ) {
        // The history is copied anew on every call, so a loop over indexes copies the whole list
        // each time.
        WebHistoryItem item = this.getBackForwardList().getItemAtIndex( index );
        if( item == null ){
            return null;
        }

        return Str.getNoHashUrlStr( item.getUrl() );
    }

    @Override
    protected int getCurrentHistoryIndex() {
        return this.getBackForwardList().getCurrentIndex();
    }

    private WebBackForwardList getBackForwardList() {
        // Helper for the history lookups; each call returns a separate copy of the list.
        return this.getWebView().copyBackForwardList();
    }

    @Override
    protected boolean canGoBackOriginal() {
        return this.getWebView().canGoBack();
    }

    @Override
    protected void goBack( int backStep ){
        // The step count is negated to move backward. For example, backStep 2 gives
        // goBackOrForward(-2), which moves two entries back.
        this.getWebView().goBackOrForward( -backStep );
    }

    @Override
    public void evaluateJavascript( String script, ValueCallback<String> resultCallback ) {
        // The script runs on the main thread, and resultCallback is handed to the WebView to
        // receive the result.
        this.executeInMainThread(() ->
            this.getWebView().evaluateJavascript(script, resultCallback)
        );
    }
}
