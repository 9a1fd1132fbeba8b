/*
 * Builds the app's page and API URL strings from a scheme, a host and a fixed path, with query
 * parameters named by QueryParamKey. The host comes from the environment chosen in Environment, or
 * from the settable baseUrl when Environment allows an entered base URL. The scheme is http
 * whenever Environment requires basic auth and https otherwise. Every page helper funnels into the
 * private urlString, which lets callers override scheme and host, while apiUrlString always uses
 * the defaults. firstPageString and isFirstViewPage build on these helpers to pick and to
 * recognize the entry pages.
 */
package jp.pelleria.support

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log

object UrlManager {
        private const val TOP_PAGE = "top/index"
        private const val HOME_PAGE = "home/index"
        private const val LOGIN_PAGE = "app/top/appLogin"
        private const val SETTINGS_PAGE = "others/settings"
        private const val SEND_PAGE_BASE = "app/send"
        private const val DOWNLOAD_PAGE_BASE = "api/download"

        private const val DEBUG_APP_VERSION_SUFFIX = ".99999.TEST"

        /**
         * Resolved once, when the object is first initialized; an environment outside the listed
         * branches throws, so initialization fails and no URL can be built.
         */
        @JvmStatic
        private val authority: String =
                when (Environment.env) {
                        Env.Prod -> constant.URL_BASE_PROD
                        Env.Stage -> constant.URL_BASE_STAGE
                        Env.Dev, Env.Debug -> constant.URL_BASE_DEV
                        else -> throw RuntimeException("環境設定が間違っています。")
                }

        /**
         * Sent as the app-ver query value by firstPageString.
         */
        @JvmStatic
        val appVersion = "62"

        /**
         * Host override that baseDomain reads only when Environment.needInputBaseUrl() is true; if
         * it is null there, the environment host is used instead.
         */
        @JvmStatic
        var baseUrl: String? = null

        @JvmStatic
        private val baseDomain: String
                get() {
                        return if (Environment.needInputBaseUrl()) {
                                baseUrl ?: authority
                        } else {
                                authority
                        }
                }

        @JvmStatic
        private val scheme: String
                get() {
                        return if (Environment.mustBasicAuth()) "http" else "https"
                }

        /**
         * Root URL with scheme and host only, no path or query.
         */
        @JvmStatic
        val baseUrlString: String
                get() = urlString()

        /**
         * With a token, returns the login page carrying app-ver, cid, unity=1 and token; with a
         * null token, returns the top page with only the first three. loginPageString writes the
         * token into the map it is given, so this map is built fresh on each call.
         */
        @JvmStatic
        fun firstPageString(token: String?, context: Context): String {
                val queryMap = mutableMapOf<QueryParamKey, String>(QueryParamKey.AppVerHyphen to appVersion,
                        QueryParamKey.Cid to EventTracker.loadInstallationReferrer(context),
                        QueryParamKey.Unity to "1")
                return token?.let {
                        loginPageString(it, queryMap)
                        } ?: topPageString(queryMap)
        }

        @JvmStatic
        @JvmOverloads
        fun topPageString(queryParamMap: Map<QueryParamKey, String>? = null): String {
                return urlString(TOP_PAGE, null, null, queryParamMap)
        }

        @JvmStatic
        @JvmOverloads
        fun homePageString(queryParamMap: Map<QueryParamKey, String>? = null): String {
                return urlString(HOME_PAGE, null, null, queryParamMap)
        }

        @JvmStatic
        fun loginPageString(token: String?, queryParamMap: MutableMap<QueryParamKey, String> = mutableMapOf()): String {
                // Writes into the caller's map, so a map passed in is changed; a null token adds
                // nothing.
                token?.also { queryParamMap[QueryParamKey.Token] = it }
                return urlString(LOGIN_PAGE, null, null, queryParamMap)
        }

        @JvmStatic
        fun loginPageString(token: String?): String {
                return loginPageString(token, mutableMapOf())
        }

        @JvmStatic
        fun settingsPageString(scheme: String?, authority: String?, queryParamMap: Map<QueryParamKey, String>?): String {
                return urlString(SETTINGS_PAGE, scheme, authority, queryParamMap)
        }

        @JvmStatic
        fun settingsPageString(scheme: String?, authority: String?, playBGM: String, playSE: String, playCV: String?, hardwareAccelerated: String): String {
                // BGM, SE and HW are always sent and CV only when it is non-null; these keys go
                // out under their enum names, e.g. BGM=<playBGM>.
                val queryParamMap = mutableMapOf(QueryParamKey.BGM to playBGM, QueryParamKey.SE to playSE, QueryParamKey.HW to hardwareAccelerated)
                playCV?.also { queryParamMap[QueryParamKey.CV] = it }
                return settingsPageString(scheme, authority, queryParamMap)
        }

        @JvmStatic
        fun settingsPageString(scheme: String?, authority: String?): String {
                return settingsPageString(scheme, authority, null)
        }

        @JvmStatic
        fun sendPageString(scheme: String?, authority: String?, actionName: String, queryParamMap: Map<QueryParamKey, String>): String {
                // actionName is placed into an already-encoded path without escaping, so it must
                // be URL-safe; e.g. "submit" gives the path app/send/submit.
                return urlString("${SEND_PAGE_BASE}/${actionName}", scheme, authority, queryParamMap)
        }

        //download用
        @JvmStatic
        fun downloadPageString(scheme: String?, authority: String?, actionName: String, queryParamMap: Map<QueryParamKey, String>?): String {
                // Same shape as sendPageString but under api/download, and the query map may be
                // null.
                return urlString("${DOWNLOAD_PAGE_BASE}/${actionName}", scheme, authority, queryParamMap)
        }

        /**
         * Unlike the page helpers, this always uses the default scheme and host, and it logs the
         * full URL including the query.
         */
        @JvmStatic
        fun apiUrlString(path: String, queryParamMap: Map<QueryParamKey, String>? = null): String {
                val builder = Uri.Builder()
                        .scheme(scheme)
                        .authority(baseDomain)
                // Strips exactly one leading slash, so "/a/b" and "a/b" give the same URL while
                // "//a" keeps one slash.
                val checkPath =if (path.startsWith("/")) path.substring(1) else path
                builder.appendEncodedPath(checkPath)
                // Parameters are appended in the map's iteration order, each under its key's
                // keyName.
                queryParamMap?.also { queryMap ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                queryMap.forEach { (k, v) -> builder.appendQueryParameter(k.keyName, v) }
                        } else {
                                queryMap.entries.forEach { builder.appendQueryParameter(it.key.keyName, it.value) }
                        }
                }
                return builder.build().toString().also {
                        Log.d("UrlManager", "urlString: ${it}")
                }
        }

        /**
         * Core builder: a null scheme or authority falls back to the environment defaults, a null
         * path yields the bare root, and a null map adds no query. The path is appended as already
         * encoded.
         */
        private fun urlString(path: String? = null, scheme: String? = null, authority: String? = null
                                                , queryParamMap: Map<QueryParamKey, String>? = null): String {

                val builder = Uri.Builder()
                    .scheme(scheme ?: this.scheme)
                    .authority(authority ?: this.baseDomain)
                path?.also{ builder.appendEncodedPath(it) }
                queryParamMap?.also { queryMap ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                queryMap.forEach { (k, v) -> builder.appendQueryParameter(k.keyName, v) }
                        } else {
                                queryMap.entries.forEach { builder.appendQueryParameter(it.key.keyName, it.value) }
                        }
                }
                return builder.build().toString().also {
                        // query is left out of the log since it may carry the login token
                        Log.d("UrlManager", "urlString: ${it.substringBefore('?')}")
                }
        }

        enum class Env {
                Prod,
                Stage,
                Dev,
                Debug,
        }

        /**
         * An empty keyName falls back to the constant's name, so BGM is sent as "BGM" while Token
         * is sent as "token".
         */
        enum class QueryParamKey(keyName: String = "") {
                Token(keyName = "token"),
                Cid("cid"),
                AppVerHyphen("app-ver"),
                AppVer("appVer"),
                UserId("uid"),
                Ver("ver"),
                Unity("unity"),
                PushType("ptype"),
                PushUserId("puid"),
                BGM(),
                SE(),
                CV(),
                HW();

                val keyName: String

                init {
                        this.keyName = keyName.takeIf { it.isNotEmpty() }
                                ?: this.name
                }
        }

        /**
         * Prefix match against the home and top URLs built with the current scheme and host and no
         * query. For example, "…/top/index?cid=x" still counts, but a URL built with an overridden
         * scheme or host does not.
         */
        @JvmStatic
        fun isFirstViewPage(urlStr: String): Boolean {
                return urlStr.startsWith(UrlManager.homePageString()) || urlStr.startsWith(UrlManager.topPageString())
        }
}
