/*
 * Looks up a string resource by its name at runtime. When no such resource exists, it falls back
 * to a default, which is the key itself unless one is given.
 */
package jp.pelleria.support

import android.content.Context
import android.content.res.Resources

class MessageManager(val context: Context) {
    @JvmOverloads
    fun get(key: String, default: String = key): String {
        return try {
            // getIdentifier returns 0 for an unknown name, and getString(0) throws
            // NotFoundException, which triggers the fallback.
            context.resources.getString(getResourceId(key))
        } catch (e: Resources.NotFoundException) {
            default
        }
    }

    private fun getResourceId(key: String): Int {
        return context.resources.getIdentifier(key, "string", context.packageName)
    }
}
