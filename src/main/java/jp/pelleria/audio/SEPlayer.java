/*
 * Plays sound effects named by SEcheck{key} triggers and lets several play at once. Each started
 * player is added to playerList, then removed and queued for release on a thread pool when it
 * finishes. The tap sound others_00001 is throttled to once per 500 ms. playMoveSE plays that
 * sound unless silent mode is set, and releaseAll drops every tracked player.
 */
package jp.pelleria.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

public class SEPlayer extends AudioPlayerBase {
    public static final String PREF_KEY = "playSE";
    /**
     * The greedy group runs to the last closing brace, so SEcheck{a}x} yields a}x.
     */
    private final String TRIGGER_BASE = "SEcheck\\{(.+)\\}";
    private final String TRIGGER_FORMAT = "se_";

    private static final long IGNORE_INTERVAL_MS = 500;
    public static final String TAP_SOUND_KEY = "others_00001";
    private boolean isSilent = false;
    /**
     * null until the first tap sound passes the throttle.
     */
    private Long lastPlayTimeForTapSound = null;

    /**
     * Holds every player started since the last releaseAll that has not yet finished or been
     * released.
     */
    private ArrayList<MediaPlayer> playerList = new ArrayList<>();

    public SEPlayer(Context context, SharedPreferences preferences) {
        super(context, preferences, "SE", PREF_KEY);
    }

    @Override
    protected String getResourceKey(String value) {
        Matcher matcher = Pattern.compile(TRIGGER_BASE).matcher(value);
        if (!matcher.find()) return null;
        return matcher.group(1);
    }

    @Override
    protected MediaPlayer makePlayer(String resourceKey) {
        // The throttle runs before the resource lookup and records the time when it passes. So a
        // tap key with no resource still opens a new 500 ms window.
        if (resourceKey.equals(TAP_SOUND_KEY) && !canPlayMoveSoundInterval()) {
            /** 短い間隔でのタップ音の連続再生を防ぐ */
            return null;
        }
        /** SEは再生、即破棄 */
        int resourceId = getResourceId(resourceKey);
        if (resourceId > 0) return MediaPlayer.create(getContext(), resourceId);
        return null;
    }

    public void setSilentMove(boolean isSilent) {
        this.isSilent = isSilent;
    }

    public void playMoveSE() {
        if (isSilent) return;
        Log.d("SE", "play move se");
        makeAndPlay(TAP_SOUND_KEY);
    }

    public void releaseAll() {
        // Clears the current slot, queues every listed player for release on the thread pool, then
        // empties the list so no player is released twice.
        setPlayer(null);
        for (MediaPlayer player : playerList) {
            ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Release, player::release, null);
        }
        playerList.clear();
    }

    @Override
    public void release() {
        release(getPlayer());
    }

    private void release(MediaPlayer self) {
        if (self != null) {
            if (self == getPlayer()) setPlayer(null);
            // Removing the player from the list keeps releaseAll from releasing it a second time.
            playerList.remove(self);
            ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Release, self::release, null);
        }
    }

    @Override
    protected void applyBeforePlaying(MediaPlayer player) {
        /** 同時再生可能なので、既存破棄ではなく加算 */
        playerList.add(player);
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_SE;
    }

    @Override
    public String formatResourceKey(String s) {
        /** 登録名は "se_" + キー */
        return TRIGGER_FORMAT + s;
    }

    private boolean canPlayMoveSoundInterval() {
        long now = new Date().getTime();
        // With the last tap at 1000 ms, a call at 1400 is refused and leaves the recorded time at
        // 1000. A call at 1500 passes and records 1500.
        if (null != lastPlayTimeForTapSound
                && lastPlayTimeForTapSound + IGNORE_INTERVAL_MS > now) {
            // 早い再生間隔なら、再生しない
            return false;
        }
        lastPlayTimeForTapSound = now;
        return true;
    }

    public void pause() {
        // Only the current player is paused. Other effects in playerList keep playing.
        final MediaPlayer player = getPlayer();
        if (player == null) return;
        player.pause();
    }

    public void resume() {
        final MediaPlayer player = getPlayer();
        if (player == null) return;
        player.start();
    }

    @Override
    public void onFinishPlaying(MediaPlayer self) {
        super.onFinishPlaying(self);
        release(self);
    }
}
