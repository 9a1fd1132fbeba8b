/*
 * Passes the page's file-input requests to a listener that can be replaced at any time, and
 * refuses them while there is no listener.
 */
package jp.pelleria.web.entity;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.pelleria.listeners.FileChooseListener;

/**
 * ページからのファイル選択要求をFileChooseListenerに渡すWebChromeClient
 */
public final class WebViewUIClient extends WebChromeClient {

    private final WebView webView;
    private FileChooseListener fileChooseListener;

    public WebViewUIClient(WebView webView) {
        this.webView = webView;
    }

    public void setFileChooseListener(FileChooseListener listener) {
        this.fileChooseListener = listener;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (fileChooseListener == null) {
            // false tells the WebView that the chooser is not handled, so the callback is never
            // called.
            return false;
        }
        // The listener's result is returned as is; true commits the listener to call
        // filePathCallback later, with null on cancel.
        return fileChooseListener.onFileChoose(fileChooserParams.createIntent(), filePathCallback);
    }
}
