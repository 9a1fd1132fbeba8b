/*
 * Callbacks a WebView client forwards for URL loading, request interception, page start and
 * finish, and HTTP and load errors.
 */
package jp.pelleria.web

import android.webkit.WebResourceResponse

interface IWebViewResourceClient {
    fun urlLoading(url: String): Boolean
    fun interceptRequest(urlStr: String): WebResourceResponse?
    fun onPageStarted(urlStr: String)
    fun onLoadFinished(urlStr: String)
    fun onReceivedHttpError(urlStr: String, statusCode: Int, responseHeaderMap: Map<String, String>)
    fun onReceivedError(errorCode: Int, description: String, failingUrlStr: String)
}
