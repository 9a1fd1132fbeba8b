/*
 * Reads and stores cookie strings keyed by URL.
 */
package jp.pelleria.web

interface ICookieClient {
    fun getCookieString(urlStr: String): String?
    fun setCookieString(urlStr: String, cookieStr: String)
}
