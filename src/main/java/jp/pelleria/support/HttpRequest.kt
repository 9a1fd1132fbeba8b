/*
 * Sends JSON requests through Volley. The GET and POST methods both go through asyncRequest, which
 * builds the full URL with UrlManager, wraps non-empty params in a JSONObject and queues a
 * Crz7JsonRequest. The RequestQueue lives in the companion object, so all instances share it, and
 * only the first constructor call creates it. Results come back through the given listener and
 * errorListener.
 */
package jp.pelleria.support

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import jp.pelleria.web.Crz7JsonRequest
import org.json.JSONObject

class HttpRequest(context: Context) {
    fun asyncGetRequest(
        urlPath: String,
        params: HashMap<String?, String?>?,
        listener: Response.Listener<JSONObject?>?,
        errorListener: Response.ErrorListener
    ) {
        asyncRequest(urlPath, params, Request.Method.GET, listener, errorListener)
    }

    fun asyncPostRequest(
        urlPath: String,
        params: HashMap<String?, String?>?,
        listener: Response.Listener<JSONObject?>?,
        errorListener: Response.ErrorListener
    ) {
        asyncRequest(urlPath, params, Request.Method.POST, listener, errorListener)
    }

    private fun asyncRequest(
        urlPath: String,
        params: HashMap<String?, String?>?,
        method: Int,
        listener: Response.Listener<JSONObject?>?,
        errorListener: Response.ErrorListener
    ) {
        val url = UrlManager.apiUrlString(urlPath, null)
        // A null map or a map of size 0 sends no body at all, rather than an empty JSON object.
        val jsonParams = if (params != null && 0 < params.size) JSONObject(params) else null
        val request = Crz7JsonRequest(method, url, jsonParams, listener, errorListener)
        // Because the field is public and nullable, the request is silently skipped if
        // requestQueue has been set to null.
        requestQueue?.add(request)
    }

    companion object {
        var requestQueue: RequestQueue? = null
    }

    init {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context)
        }
    }
}
