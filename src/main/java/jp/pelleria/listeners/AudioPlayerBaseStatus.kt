/*
 * The statuses an AudioPlayerBaseListener receives through onStatusChanged.
 */
package jp.pelleria.listeners

enum class AudioPlayerBaseStatus { Incapable, Failure, Finish }
