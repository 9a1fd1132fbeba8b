/*
 * Plays looping background music chosen by triggers of the form BGMcheck{MUSIC_n_START}, keeping
 * one current track id. getResourceKey parses n, stores the matching resource id in
 * playingResourceId and returns its key; makePlayer then builds the player from that stored id
 * rather than from its argument. release(true) saves the playback position, and applyBeforePlaying
 * seeks to it when resume rebuilds the player. Switching tracks or stopping discards that
 * position. Players are detached before their release is queued on a thread pool.
 */
package jp.pelleria.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

/**
 * BGM管理
 * ・[BGMcheck{MUSIC_X_START}]で指定BGMを再生
 * ・再生中に[BGMcheck{MUSIC_X_START}]が来れば指定BGMに切替
 * ・「stop」すれば停止
 */
public class BGMPlayer extends AudioPlayerBase {
    public static final String PREF_KEY = "playBGM";
    /**
     * The group allows zero digits, so "MUSIC__START" matches; an empty group or a number beyond
     * int gives no resource key.
     */
    private final String TRIGGER_BASE = "BGMcheck\\{MUSIC_(\\d{0,10})_START\\}";
    private final String TRIGGER_FORMAT = "bgm_%02d";

    /**
     * playingResourceId is the current track's resource id, or 0 when no track is set.
     * savedPosition is the millisecond offset that applyBeforePlaying seeks to, and only
     * release(true) can store a non-zero value in it.
     */
    private int playingResourceId, savedPosition;

    public BGMPlayer(Context context, SharedPreferences preferences) {
        super(context, preferences, "BGM", PREF_KEY);
        // Track 1 is preselected, so a first trigger for track 1 returns the empty key.
        playingResourceId = getResourceId("1");
    }

    @Override
    protected boolean isMatchedTrigger(String value) {
        return Pattern.compile(TRIGGER_BASE).matcher(value).find();
    }

    @Override
    protected String getResourceKey(String value) {
        Matcher matcher = Pattern.compile(TRIGGER_BASE).matcher(value);
        if (!matcher.find()) return null;

        int req;
        try {
            // Parsing drops leading zeros, so MUSIC_03_START and MUSIC_3_START both give key 3.
            req = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
        int resourceId = getResourceId(String.valueOf(req));
        if (resourceId == 0) return null;

        // 二回連続で同じbgm再生は不要
        if (playingResourceId == resourceId) return "";

        // makePlayer reads this stored id and ignores its argument. A repeat of the current track
        // returns the empty key earlier and leaves the id unchanged.
        playingResourceId = resourceId;
        return String.valueOf(req);
    }

    @Override
    protected MediaPlayer makePlayer(String resourceKey) {
        // With no current track (0 after stop(true) or clear), no player is built. release(false)
        // zeroes savedPosition, so the new track starts from its beginning.
        if (playingResourceId > 0) {
            /** 既存playerは再生位置を保存せずに破棄 */
            release(false);
            return MediaPlayer.create(getContext(), playingResourceId);
        }
        return null;
    }

    @Override
    public void release() {
        release(true);
    }

    private void release(boolean saveCurrentPosition) {
        final MediaPlayer player = getPlayer();
        if (player != null) {
            // A paused player reports isPlaying as false, so its position is not kept even when
            // saving is requested. The player is detached before its release is queued.
            if (player.isPlaying() && saveCurrentPosition) {
                savedPosition = player.getCurrentPosition();
                player.stop();
            } else {
                savedPosition = 0;
            }
            setPlayer(null);
            ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Release, player::release, null);
        }
    }

    public void resume() {
        final MediaPlayer player = getPlayer();
        // Returns when the current track is already playing, so repeated resume calls do not
        // restart it.
        if (playingResourceId > 0 && player != null && player.isPlaying()) return;

        String resourceKey = getResourceName(playingResourceId);
        if (resourceKey != null) makeAndPlay(resourceKey);
    }

    @Override
    protected void applyBeforePlaying(MediaPlayer player) {
        player.setLooping(true);
        // Seeks to the offset saved by release(true), or to 0 after a track switch, a stop or
        // updateAfter.
        player.seekTo(savedPosition);
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_BGM;
    }


    public void updateAfter() {
        if (canPlay()) {
            /** 再生位置をリセットしてから再開 */
            savedPosition = 0;
            resume();
        } else {
            release();
        }
    }

    public void pause() {
        final MediaPlayer player = getPlayer();
        if (player == null) return;
        player.pause();
    }

    public void stop(boolean reset) {
        // reset also forgets the track, so makePlayer returns null until a trigger or setInitBgm
        // sets one again.
        if (reset) playingResourceId = 0;
        release(false);
    }

    public void clear() {
        playingResourceId = 0;
    }

    @Override
    public String formatResourceKey(String s) {
        // Pads the number to two digits: "3" gives bgm_03 and "123" gives bgm_123. A non-numeric
        // key throws NumberFormatException.
        return String.format(TRIGGER_FORMAT, Integer.parseInt(s));
    }

    public void setInitBgm() {
        playingResourceId = getResourceId("1");
    }
}
