/*
 * Wraps a Volley JSON request so that it uses GET when there is no body and POST when there is
 * one. Headers are added only when Environment requires basic auth.
 */
package jp.pelleria.web

import android.util.Base64

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import jp.pelleria.support.Environment

import org.json.JSONObject

class Crz7JsonRequest : JsonObjectRequest {

    constructor(urlStr: String, jsonRequest: JSONObject?,
                listener: Response.Listener<JSONObject?>?, errorListener: Response.ErrorListener)
            : this(
            if (jsonRequest == null)
                Method.GET
            else
                Method.POST,
            urlStr, jsonRequest, listener, errorListener)

    constructor(method: Int, urlStr: String, jsonRequest: JSONObject?,
                listener: Response.Listener<JSONObject?>?, errorListener: Response.ErrorListener
                                                    ) : super(method, urlStr, jsonRequest, listener, errorListener)

    /**
     * Starts from an empty map rather than the superclass headers. With basic auth off, no headers
     * are sent; otherwise it sends Content-Type plus a Basic Authorization value, Base64-encoded
     * from fixed bytes with NO_WRAP so no newline enters the header.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        if (!Environment.mustBasicAuth()) return headers

        val bytes = ":".toByteArray(Charsets.UTF_8)
        val basicAuth = "Basic " + Base64.encodeToString(bytes, Base64.NO_WRAP)
        headers["Content-Type"] = "application/json; charset=utf-8"
        headers["Authorization"] = basicAuth
        return headers
    }

}
