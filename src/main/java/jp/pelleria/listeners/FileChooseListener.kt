/*
 * Passes on a file-choosing Intent together with the ValueCallback that expects the chosen Uris.
 */
package jp.pelleria.listeners

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback

interface FileChooseListener {
    fun onFileChoose(intent: Intent, callback: ValueCallback<Array<Uri>>): Boolean
}
