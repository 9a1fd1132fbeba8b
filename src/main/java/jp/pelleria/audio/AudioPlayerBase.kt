/*
 * Base for sound players driven by URL-scheme strings. playMatched looks for the trigger key (the
 * category plus check), stores its argument as triggerValue, and asks the subclass for a resource
 * key and a MediaPlayer. If the on/off preference allows it, the player starts at the subclass
 * volume. Every outcome (Incapable, Failure, Finish) goes to the one static statusListener with
 * the category and triggerValue. The preference is held by a PreferenceTrigger built in init from
 * the given SharedPreferences, and updatePref rewrites it from a URL.
 */
package jp.pelleria.audio

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.media.MediaPlayer
import jp.pelleria.components.PreferenceTrigger
import jp.pelleria.listeners.AudioPlayerBaseListener
import jp.pelleria.listeners.AudioPlayerBaseStatus
import jp.pelleria.support.Str

/**
 * 音の再生基礎クラス.
 */
abstract class AudioPlayerBase(protected val context: Context,
                               sp: SharedPreferences,
                               private val triggerBase: String?, prefKey: String) {
    /**
     * This is shared by all instances, so every player subclass reports to the same listener.
     */
    companion object {
        /**
         * 音再生のステータス変更を監視.
         */
        @JvmStatic
        var statusListener: AudioPlayerBaseListener? = null
    }

    /**
     * @return トリガー表示用
     */
    protected open val statusChangeCategory: String
        get() {
            // A null triggerBase gives an empty category, so the trigger key is just check.
            return triggerBase ?: ""
        }

    private val triggerKey: String
        get() {
            // E.g. a category of se gives secheck, which isMatchedTrigger finds anywhere in the
            // URL.
            return statusChangeCategory + "check"
        }

    /**
     * 音を 再生します.
     * @param resourceKey リソースキー
     * @return 再生開始ができたか(ONでない場合はfalse)
     */
    protected fun makeAndPlay(resourceKey: String): Boolean {
        // Unlike playMatched, this reports the caller's key itself as triggerValue.
        triggerValue = resourceKey
        return makeAndPlayInternal(resourceKey)
    }

    private fun makeAndPlayInternal(resourceKey: String): Boolean {
        // A null player and a disabled preference are both reported as Incapable; a player made
        // while the preference is off is released.
        val player = makePlayer(resourceKey)?.takeIf { made ->
            canPlay().also { if (!it) made.release() }
        } ?: return false.also {
            // Reported both when the subclass returns no player and when the preference is off.
            statusListener?.onStatusChanged(statusChangeCategory,
                    triggerValue, AudioPlayerBaseStatus.Incapable)
        }
        // The hook runs before the completion listener and volume are set, so subclasses can
        // configure the player first.
        applyBeforePlaying(player)

        // 再生設定.
        this.player = player
        player.setOnCompletionListener {
            onFinishPlaying(it)
        }
        // The same 0-1 volume goes to both left and right channels.
        player.setVolume(volume, volume)
        player.start()
        return true
    }

    /**
     * Holds the last trigger argument or key. It is sent with every status report and keeps its
     * value when a URL has no argument.
     */
    private var triggerValue: String = ""

    /**
     * キーの自動チェック.
     * @param url チェック対象文字列(URLスキーム)
     * @return 再生可能 trueを返します.
     */
    protected open fun isMatchedTrigger(url: String): Boolean {
        return url.contains(triggerKey)
    }

    protected var justBeforePlayedKey: String? = null

    /**
     * リソースキー取得 URL文字列からチェックを行う.
     * @param url URL文字列
     * @return リソースキー, "" 再生不要.
     */
    protected abstract fun getResourceKey(url: String): String?

    /** 音量. (0-1) */
    protected abstract val volume: Float

    /**
     * リソースIDからプレイヤー生成.
     * @param resourceKey リソースキー
     * @return 音声再生オブジェクト
     */
    protected abstract fun makePlayer(resourceKey: String): MediaPlayer?

    /**
     * 再生前に処理.
     * @param player 音声再生オブジェクト
     */
    protected open fun applyBeforePlaying(player: MediaPlayer) {

    }

    /**
     * 同じキーでも再生して問題ない状態にします.
     */
    fun resetJustBeforePlayedKey() {
        // Nothing in this class reads the field; clearing it affects only code that compares
        // against it.
        justBeforePlayedKey = null
    }

    fun isMatched(url: String): Boolean {
        return isMatchedTrigger(url)
    }

    /**
     * トリガーチェック＆再生.
     * @param url チェック文字列.(URLスキーム)
     * @return 再生につながったかを返します. 対象が含まれない場合はfalse.
     */
    fun playMatched(url: String): Boolean {
        if (!isMatchedTrigger(url)) {
            return false
        }
        // When the URL has no argument for the key, triggerValue keeps its previous value.
        val value = Str.getCustomSchemeArgument(triggerKey, url)
        if (value != null) {
            triggerValue = value
        }
        // A null key is treated as failure and reported. An empty key means nothing needs playing,
        // so it returns false with no report.
        val resourceKey = getResourceKey(url) ?: return false.also {
            statusListener?.onStatusChanged(statusChangeCategory,
                    triggerValue, AudioPlayerBaseStatus.Failure)
        }
        if (resourceKey.isEmpty()) {
            return false
        }
        // This bypasses makeAndPlay, so triggerValue stays the URL argument rather than the
        // resource key.
        return makeAndPlayInternal(resourceKey)
    }

    abstract fun release()

    abstract fun formatResourceKey(resourceKey: String) : String?

    /**
     * 再生終了コールバック.
     * @param player 終了プレイヤー
     */
    open fun onFinishPlaying(player: MediaPlayer) {
        // Called from the completion listener set in makeAndPlayInternal; an override that skips
        // super loses the Finish report.
        statusListener?.onStatusChanged(statusChangeCategory,
                triggerValue, AudioPlayerBaseStatus.Finish)
    }

    /**
     * 再生できる状態かどうかを返します.
     * @return ONの場合はture(OFFの場合はfalse)
     */
    fun canPlay(): Boolean {
        // The preference is read on each call, so a change made by updatePref applies to the next
        // play.
        return prefTrigger.isPrefValueOn(true)
    }

    private val prefTrigger : PreferenceTrigger

    /**
     * 現在再生中のプレイヤー.
     */
    var player: MediaPlayer? = null

    init {
        // A null triggerBase is passed to PreferenceTrigger as an empty base.
        val keyBase = this.triggerBase ?: ""
        prefTrigger = PreferenceTrigger(sp, prefKey, keyBase)
    }

    /**
     * URLスキームからキーの設定を更新します.
     * @param url URL文字列
     */
    fun updatePref(url: String): Boolean {
        // With no triggerBase the preference is not touched and the result is false.
        return triggerBase?.let {
            prefTrigger.updatePrefBase(url)
        } ?: false
    }

    /**
     * キーからリソースIDを取得します.
     * @param resourceKey キー
     * @return リソースID
     */
    fun getResourceId(resourceKey: String): Int {
        // Looks the formatted name up among raw resources. The result is 0 when formatting gives
        // null or no such resource exists.
        return formatResourceKey(resourceKey)?.let {
            context.resources.getIdentifier(it,
                    "raw", context.packageName)
        } ?: 0
    }

    /**
     * リソースIDから, リソース名類推. raw以外も可.
     * @param resourceId リソースID
     * @return リソース名.　存在しないか不正IDの場合はnull.
     */
    fun getResourceName(resourceId: Int): String? {
        // Resources.getResourceName returns the package:type/name form. An unknown id, including
        // 0, gives null.
        return try {
            context.resources.getResourceName(resourceId)
        } catch (e: Resources.NotFoundException) {
            null
        }
    }

}
