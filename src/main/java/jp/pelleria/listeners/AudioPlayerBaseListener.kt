/*
 * A callback that reports a status change, tagged with a category and a trigger value.
 */
package jp.pelleria.listeners

interface AudioPlayerBaseListener {
    fun onStatusChanged(category: String, triggerValue: String, status: AudioPlayerBaseStatus)
}
