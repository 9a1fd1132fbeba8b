/*
 * Derives environment checks from constant.URL_ENV, which is read again on every access. Base-URL
 * input is needed for Debug and Dev, Basic authentication is needed everywhere except Prod, and
 * isDebug is true for Debug alone.
 */
package jp.pelleria.support

class Environment {
    companion object {
        val env: UrlManager.Env
            get() = constant.URL_ENV
        const val BUILD_TYPE_DEBUG = "debug"
        const val BUILD_TYPE_DEVELOPMENT = "development"
        const val BUILD_TYPE_STAGING = "staging"

        @JvmStatic
        fun needInputBaseUrl(): Boolean {
            return env == UrlManager.Env.Debug || env == UrlManager.Env.Dev
        }

        @JvmStatic
        fun mustBasicAuth(): Boolean {
            return env != UrlManager.Env.Prod
        }

        @JvmStatic
        fun isDebug(): Boolean {
            return env == UrlManager.Env.Debug
        }
    }
}
