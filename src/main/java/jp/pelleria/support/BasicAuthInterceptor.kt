/*
 * An OkHttp interceptor that adds an Authorization header to every outgoing request, using
 * whatever basicAuth holds at that moment.
 */
package jp.pelleria.support

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Response

/** Basic認証を実現するためのクラス
 * */
class BasicAuthInterceptor(var basicAuth: String) :
    Interceptor {

    constructor() : this(Credentials.basic("", ""))

    /**
     * Later requests use the new credentials, because intercept reads the field on each call.
     */
    fun setBasicCredentials(username: String, password: String) {
        basicAuth = Credentials.basic(username, password)
    }

    override fun intercept(chain: Interceptor.Chain): Response = chain.run {

        proceed(request()
            .newBuilder()
            .addHeader("Authorization", basicAuth)
            .build())
    }
}
