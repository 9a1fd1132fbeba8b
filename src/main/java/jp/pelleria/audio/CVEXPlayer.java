/*
 * Plays one-shot voice files that sit in the app's private sounds folder, named by the argument of
 * a CVEXcheck trigger. makePlayer builds the player from the file path, skipping a missing file or
 * a repeat of the key played just before. applyBeforePlaying drops any older current player, and
 * onFinishPlaying queues the finished player for release on a thread pool.
 */
package jp.pelleria.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

import jp.pelleria.support.ResourceManager;
import jp.pelleria.support.Str;
import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

/**
 * CVEX再生管理
 * 即再生、即破棄
 */
public class CVEXPlayer extends AudioPlayerBase {
    public static final String PREF_KEY = "playCV";
    private final String TRIGGER = "CVEXcheck";

    public CVEXPlayer(Context context, SharedPreferences preferences) {
        super(context, preferences, null, PREF_KEY);
    }

    @Override
    protected String getResourceKey(String value) {
        return Str.getCustomSchemeArgument(TRIGGER, value);
    }

    @Override
    protected MediaPlayer makePlayer(String resourceKey) {
        // name() gives the enum constant's own text, so files are looked up in that folder under
        // the app's private files directory.
        File parent = getContext().getFileStreamPath(ResourceManager.Type.sounds.name());
        File file = new File(parent.getAbsolutePath(), resourceKey);
        if (!file.exists()) return null;

        Uri path = Uri.fromFile(file);
        // A key equal to the one played just before is skipped. The key is recorded only when its
        // file exists and it differs from the last one.
        if (resourceKey.equals(getJustBeforePlayedKey())) return null;

        setJustBeforePlayedKey(resourceKey);
        return MediaPlayer.create(getContext(), path);
    }

    @Override
    protected void applyBeforePlaying(MediaPlayer player) {
        /** 常に再生&破棄なので既存があれば破棄 */
        if (player != getPlayer()) release();
    }

    @Override
    public void onFinishPlaying(MediaPlayer self) {
        super.onFinishPlaying(self);
        release(self);
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_CVEX;
    }

    @Override
    public void release() {
        release(getPlayer());
    }

    private void release(MediaPlayer self) {
        if (self != null) {
            // The current slot is cleared only when it holds this player, so finishing an older
            // player leaves a newer current one in place.
            if (self == getPlayer()) setPlayer(null);
            ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Release, self::release, null);
        }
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

    @Override
    public String formatResourceKey(String resourceKey) {
        return null;
    }

    @Override
    protected String getStatusChangeCategory() {
        return "CVEX";
    }
}
