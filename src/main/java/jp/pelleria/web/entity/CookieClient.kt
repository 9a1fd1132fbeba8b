/*
 * Passes cookie reads and writes for a URL straight to the shared CookieManager instance.
 */
package jp.pelleria.web.entity

import android.webkit.CookieManager
import jp.pelleria.web.ICookieClient

class CookieClient : ICookieClient {
    override fun getCookieString(urlStr: String) = CookieManager.getInstance().getCookie(urlStr)

    override fun setCookieString(urlStr: String, cookieStr: String) = CookieManager.getInstance().setCookie(urlStr, cookieStr)
}
