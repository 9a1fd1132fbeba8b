/*
 * Plays numbered character voices from triggers of the form CVcheck{voice_n}. getResourceKey
 * normalizes n to plain integer text and keeps only numbers that have a resource. makePlayer
 * refuses an immediate repeat of the last key. Each player is released on a thread pool when it
 * finishes. playVoiceRandom draws a weighted key from constant.AUDIO_CV_RATE_MAP and sends it
 * through playMatched as a trigger.
 */
package jp.pelleria.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

/**
 * CV再生管理
 * 即再生、即破棄
 */
public class CVPlayer extends AudioPlayerBase {
    public static final String PREF_KEY = "playCV";
    /**
     * The digit group may be empty; "voice_" with no number gives no resource key.
     */
    private final String TRIGGER_BASE = "CVcheck\\{voice_(\\d{0,10})\\}";
    private final String TRIGGER_FORMAT = "cv_%05d";

    public CVPlayer(Context context, SharedPreferences preferences) {
        super(context, preferences, "CV", PREF_KEY);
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
            req = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
        // voice_007 and voice_7 both give key "7". A number that has no resource gives null.
        String resourceKey = String.valueOf(req);
        int resourceId = getResourceId(resourceKey);
        if (resourceId == 0) return null;

        return resourceKey;
    }

    @Override
    protected MediaPlayer makePlayer(String resourceKey) {
        // parseInt throws NumberFormatException on a non-numeric key.
        int resourceId = getResourceId(String.valueOf(Integer.parseInt(resourceKey)));
        // The repeat check comes before the resource check, and the key is recorded only when a
        // resource id is found.
        if (resourceKey.equals(getJustBeforePlayedKey())) return null;
        if (resourceId > 0) {
            setJustBeforePlayedKey(resourceKey);
            return MediaPlayer.create(getContext(), resourceId);
        }
        return null;
    }

    @Override
    protected void applyBeforePlaying(MediaPlayer player) {
        /** 常に再生&破棄なので既存があれば破棄 */
        if (player != getPlayer()) release();
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_CV;
    }

    @Override
    public void release() {
        release(getPlayer());
    }

    private void release(MediaPlayer self) {
        if (self != null) {
            // The current slot is cleared only when it holds this player, so a finished older
            // voice leaves a newer one in place.
            if (self == getPlayer()) setPlayer(null);
            ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Release, self::release, null);
        }
    }

    public boolean hasFile() {
        // Checks only voice number 1.
        return getResourceId("1") > 0;
    }

    @Override
    public String formatResourceKey(String s) {
        // "7" gives cv_00007. Numbers longer than five digits are kept whole, not cut.
        return String.format(TRIGGER_FORMAT, Integer.parseInt(s));
    }

    @Override
    public void onFinishPlaying(MediaPlayer self) {
        super.onFinishPlaying(self);
        release(self);
    }

    public void pause() {
        final MediaPlayer player = getPlayer();
        if (player == null) return;
        player.pause();
    }

    public void resume() {
        final MediaPlayer player = getPlayer();
        if (player == null) return;
        player.start();
    }

    public void playVoiceRandom() {
        if (constant.AUDIO_CV_RATE_MAP.size() <= 0) return;

        int total = 0;
        for (Integer value : constant.AUDIO_CV_RATE_MAP.values()) {
            total += value;
        }
        // The weights must sum to a positive total, since nextInt needs a positive bound. With
        // weights 3 and 1, the total is 4 and r falls in 0 to 3. r = 2 drops to -1 on the first
        // entry. r = 3 reaches 0 there and -1 on the second. So the odds are 3 to 1, in map
        // iteration order.
        int r = new Random().nextInt(total);
        // Each key is wrapped as CVcheck{key}, so a key must look like voice_n to match
        // TRIGGER_BASE and be played.
        for (Map.Entry<String, Integer> entry : constant.AUDIO_CV_RATE_MAP.entrySet()) {
            r -= entry.getValue();
            if (r < 0) {
                /** 抽選にhitしたid */
                playMatched("CVcheck{" + entry.getKey() + "}");
                break;
            }
        }
    }
}
