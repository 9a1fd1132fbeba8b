/*
 * Turns marker substrings in a text into a stored boolean: updatePrefBase writes the flag under
 * prefKey and reports it through onChanged, and isPrefValueOn reads it back.
 */
package jp.pelleria.components

import android.content.SharedPreferences

/**
 * 文字列に含まれるトリガーに応じてSharedPreferencesを変更する
 */
class PreferenceTrigger(private val sp: SharedPreferences, private val prefKey: String, private val triggerBase: String) {
    /**
     * The _ON marker is checked first, so a text containing both markers sets true. With neither
     * marker present, nothing is written, the callback is skipped and false is returned.
     */
    fun updatePrefBase(check: String, onChanged: (Boolean) -> Unit = { }): Boolean {
        when {
            check.contains(triggerBase + "_ON") -> {
                sp.edit().putBoolean(prefKey, true).apply()
                onChanged.invoke(true)
                return true
            }
            check.contains(triggerBase + "_OFF") -> {
                sp.edit().putBoolean(prefKey, false).apply()
                onChanged.invoke(false)
                return true
            }
            else -> return false
        }
    }

    /**
     * Returns the default, true unless given, until updatePrefBase has stored a value.
     */
    fun isPrefValueOn(default: Boolean = true): Boolean {
        return sp.getBoolean(prefKey, default)
    }
}
