/*
 * Wraps a WebView behind an abstract base: subclasses supply navigation, history lookup and script
 * evaluation, while this class decides when going back is allowed, turns cookies into maps,
 * applies the stored hardware-acceleration setting and guards calls into page JavaScript. The
 * constructor sets the window flag first and then calls initWebView, so a subclass's initWebView
 * runs before that subclass's own property initializers. Going back relies on prevIndex, which
 * walks history backwards to where the previous distinct URL begins. canGoBack then rules out
 * tutorial and server-list pages. status starts Idle, only subclasses change it, and canOperate
 * reports whether it is Idle.
 */
package jp.pelleria.web

import android.app.Activity
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import jp.pelleria.support.Str
import jp.pelleria.web.entity.CookieClient

/**
 * WebViewをラップする
 * アプリ内のWebViewを操作するインターフェースは出来る限りこれを通して操作する
 */
abstract class WebViewHelperBase(
    protected val activity: Activity,
    private val sp: SharedPreferences
) {
    companion object {
        private const val IS_HARDWARE_ACCELERATED_KEY = "isHardwareAccelerated"
        private const val PAUSE_JS_FUNC = "window.onblur"
        private const val RESUME_JS_FUNC = "window.onfocus"
        private const val SUSPEND_JS_FUNC = "appSuspend"

        @JvmStatic
        fun getScheme(urlStr: String?): String? =
            urlStr?.replace(Regex("://.+"), "")

        @JvmStatic
        fun getDomain(urlStr: String?): String? =
            urlStr?.replace(Regex("https?://"), "")
                ?.replace(Regex("/.*"), "")
    }

    private val window: Window = activity.window
    var status = WebViewLoadingStatus.Idle
        protected set
    private val cookieManager = CookieClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Order matters: the acceleration flag must be on the window before the subclass builds its
     * WebView.
     */
    init {
        reflectHardwareAcceleration()
        initWebView()
    }

    val scheme: String?
        get() = getScheme(currentUrlStr)

    val domain: String?
        get() = getDomain(currentUrlStr)

    abstract fun load(url: String, content: String)
    protected abstract val currentUrlStr: String?
    protected abstract val currentHistoryIndex: Int
    protected abstract fun goBack(backCount: Int)
    protected abstract fun canGoBackOriginal(): Boolean
    protected abstract fun getNoHashUrlStr(atIndex: Int): String?
    abstract fun clearHistory()
    abstract fun resumeTimers()
    abstract fun evaluateJavascript(script: String, callback: ValueCallback<String>?)
    abstract fun copyBackForwardList(): WebBackForwardList
    abstract fun onResume()
    abstract fun onPause()
    protected abstract fun initWebView()
    abstract fun pauseTimers()
    abstract fun updateStatus(toStatus: WebViewLoadingStatus)
    abstract fun reload()
    abstract fun reloadForce()
    abstract fun reload(mode: Int)

    open fun canOperate(): Boolean {
        return status === WebViewLoadingStatus.Idle
    }

    fun canGoBack(): Boolean {
        return canGoBackOriginal() && !isAllBackHistorySame && !isBackTutorial && !isBackChangeServer
    }

    /**
     * prevIndexまで戻る
     */
    fun goBack() {
        // backCount is evaluated inside the runnable, so it reflects history at the moment the
        // main thread runs it.
        executeInMainThread { goBack(backCount) }
    }

    /**
     * prevIndexの位置のURL
     */
    private val prevUrlStr: String?
        get() = getNoHashUrlStr(prevIndex)

    /**
     * prevIndexまで戻るバックカウント
     */
    private val backCount: Int
        get() = currentHistoryIndex - prevIndex

    /**
     * True when every entry from 0 to the current index equals the current URL, or when the URL is
     * null or the index is negative; canGoBack then refuses.
     */
    private val isAllBackHistorySame: Boolean
        get() {
            val currentUrlStr = currentUrlStr ?: return true
            val currentIndex = currentHistoryIndex
            if (currentIndex >= 0) {
                var i = 0
                while (true) {
                    val hasntHistoryChanged = currentUrlStr == getNoHashUrlStr(i)
                    if (!hasntHistoryChanged) {
                        return false
                    } else if (i != currentIndex) {
                        i++
                        continue
                    } else {
                        return true
                    }
                }
            }
            return true
        }

    /**
     * 一つ前のページ（現在と異なるURL）が始まる履歴インデックス
     */
    private val prevIndex: Int
        get() {
            // Example: history [A, B, B, C, C] at index 4 skips both C entries, switches to B at
            // index 2, and meets A at index 0, so it returns 1 and backCount is 4 - 1 = 3. Null
            // entries are skipped, and 0 is returned when the run before the current URL reaches
            // index 0.
            val currentUrlStr = currentUrlStr ?: return 0
            var index = currentHistoryIndex
            var checkingUrlStr = currentUrlStr
            while (index >= 0) {
                val urlStr = getNoHashUrlStr(index)
                if (urlStr != null && checkingUrlStr != urlStr) {
                    if (checkingUrlStr != currentUrlStr) {
                        return index + 1
                    }
                    checkingUrlStr = urlStr
                }
                index--
            }
            return 0
        }

    /**
     * チュートリアル画面か（URLが取れない場合もtrue）
     */
    fun isTutorial(urlStr: String?): Boolean {
        // An unknown URL counts as a tutorial, so back navigation is disabled whenever either URL
        // cannot be read.
        val pureUrlStr = Str.getNoQueryAndNoHashUrlStr(urlStr) ?: return true
        return pureUrlStr.contains("tutorial")
    }

    /**
     * いくつ戻ってでもチュートリアルを脱却後にgoBackボタン無効
     */
    private val isBackTutorial: Boolean
        get() = isTutorial(currentUrlStr) || isTutorial(prevUrlStr)

    /**
     * サーバ変更画面への戻るボタン無効
     */
    private val isBackChangeServer: Boolean
        get() {
            // A null previous URL also disables back navigation.
            val pureUrlStr = Str.getNoQueryAndNoHashUrlStr(prevUrlStr) ?: return true
            return pureUrlStr.contains("others/serverList")
        }

    fun getCookieString(url: String) = cookieManager.getCookieString(url)

    fun setCookieString(url: String, cookie: String) = cookieManager.setCookieString(url, cookie)

    /**
     * CookieからKVSを生成
     */
    @JvmOverloads
    fun getCookieMap(urlStr: String? = currentUrlStr): Map<String, String> {
        if (urlStr == null) return emptyMap()
        // A null cookie string from CookieManager gives an empty map.
        val cookieStr = getCookieString(urlStr) ?: return emptyMap()
        // "a=1; b=x=y; c" gives {a=1, b=x=y}: parts without "=" are dropped, values keep later "="
        // signs, and a repeated key keeps its last value.
        return cookieStr.split(";")
            .filter { it.contains("=") }
            .associate {
                val (key, value) = it.split("=", limit = 2)
                Pair(key.trim(), value.trim())
            }
    }

    /**
     * Defaults to true until a value has been stored.
     */
    val isHardwareAccelerated : Boolean
        get() = sp.getBoolean(IS_HARDWARE_ACCELERATED_KEY, true)

    fun updateHardwareAcceleration(isHardwareAccelerated: Boolean) {
        // Only saves the preference; the window flag is applied in the constructor, so the change
        // takes effect on the next instance.
        return sp.edit().putBoolean(IS_HARDWARE_ACCELERATED_KEY, isHardwareAccelerated).apply()
    }

    private fun reflectHardwareAcceleration() {
        if (isHardwareAccelerated) {
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        }
    }

    fun evaluateJSFunc(
        func: String,
        callback: ValueCallback<String>? = null
    ) = evaluateJSFunc(func, "", callback)

    /**
     * For "window.onblur" it runs "if (typeof window !== 'undefined' && typeof window.onblur !==
     * 'undefined' && typeof window.onblur === 'function') window.onblur()", checking each path
     * segment so a missing object is skipped instead of throwing. argStr is inserted as raw script
     * text.
     */
    fun evaluateJSFunc(
        func: String,
        argStr: String,
        callback: ValueCallback<String>?
    ) {
        val existsStrList = arrayListOf<String>()
        var accumulator = ""
        func.split(".").forEach { subFunc ->
            accumulator += subFunc
            existsStrList.add("typeof $accumulator !== 'undefined'")
            accumulator += "."
        }
        existsStrList += "typeof $func === 'function'"
        evaluateJavascript(
            "if (${existsStrList.joinToString(" && ")}) $func($argStr)",
            callback
        )
    }

    /**
     * フォーカスが外れた場合のAPI
     */
    fun pauseJS() = evaluateJSFunc(PAUSE_JS_FUNC, null)

    /**
     * フォーカスが戻った場合のAPI
     */
    fun resumeJS() = evaluateJSFunc(RESUME_JS_FUNC, null)

    /**
     * アプリ中断時のAPI
     */
    fun suspendJS() = evaluateJSFunc(SUSPEND_JS_FUNC, null)

    protected fun executeInMainThread(runnable: Runnable) {
        // On the main thread the runnable runs at once; on any other thread it is queued and runs
        // later.
        if (Looper.myLooper() == mainHandler.looper) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }
}
