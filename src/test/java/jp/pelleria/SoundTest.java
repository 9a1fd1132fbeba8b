/*
 * Checks the four sound players the activity holds, BGM, SE, CV and CVEX. They are driven by
 * markers in loaded page URLs such as BGMcheck{...}, CVcheck{...} and the _OFF switches, and by
 * Unity's PlaySound, Pause and Resume commands. startApp builds the activity with a cookie and
 * waits for the players, and startGame also hands the screen over and loads a page. Player state
 * is read from the players' fields and MediaPlayer objects, and a status listener records
 * failures.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.pelleria.audio.AudioPlayerBase;
import jp.pelleria.audio.BGMPlayer;
import jp.pelleria.audio.CVEXPlayer;
import jp.pelleria.audio.CVPlayer;
import jp.pelleria.audio.SEPlayer;
import jp.pelleria.listeners.AudioPlayerBaseStatus;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private static final String PAGE = "https://game.example/mypage/index";

    private static AppRun startApp() {
        CookieManager.getInstance().setCookie("https://game.example", "appToken=tok");
        AppRun run = new AppRun();
        // Waits for cvexPlayer, a field the tests read, because the players are not ready at once.
        run.waitFor(() -> AppRun.field(run.activity, "cvexPlayer") != null);
        return run;
    }

    private static AppRun startGame() {
        return startApp().unity("ChangeNextViewController", "").pageLoaded(PAGE);
    }

    private static int playingBgm(AppRun run) {
        BGMPlayer bgm = AppRun.field(run.activity, "bgmPlayer");
        MediaPlayer player = bgm.getPlayer();
        // Gives the raw resource id of the BGM actually playing, or 0 when there is no player or
        // it is stopped, so stopped and absent read the same.
        return player != null && player.isPlaying() ? AppRun.<Integer>field(bgm, "playingResourceId") : 0;
    }

    @Test
    public void aPageAsksForBgmWhichLoopsUntilItIsSwitchedOff() {
        // MUSIC_2_START maps to R.raw.bgm_02, and that player loops.
        AppRun run = startGame().pageLoaded(PAGE + "?BGMcheck{MUSIC_2_START}");
        assertEquals(R.raw.bgm_02, playingBgm(run));
        BGMPlayer bgm = AppRun.field(run.activity, "bgmPlayer");
        MediaPlayer player = bgm.getPlayer();
        assertTrue(player.isLooping());

        // Another URL asking for the same BGM keeps the same MediaPlayer rather than starting a
        // new one.
        run.pageLoaded(PAGE + "?x=1&BGMcheck{MUSIC_2_START}");
        assertSame(player, bgm.getPlayer());

        run.unity("PauseBGM", "");
        assertFalse(player.isPlaying());
        run.unity("ResumeBGM", "");
        assertEquals(R.raw.bgm_02, playingBgm(run));

        run.pageLoaded(PAGE + "?BGM_OFF");
        assertEquals(0, playingBgm(run));
    }

    @Test
    public void bgmAskedBeforeTheGameStartsPlaysWhenUnityHandsOverTheScreen() {
        // Before ChangeNextViewController the request is held, not played; the handover then
        // starts it.
        AppRun run = startApp().pageLoaded(PAGE + "?BGMcheck{MUSIC_2_START}");
        assertEquals(0, playingBgm(run));
        run.unity("ChangeNextViewController", "");
        assertEquals(R.raw.bgm_02, playingBgm(run));
    }

    @Test
    public void anUnknownOrEmptyNumberReportsFailure() {
        AppRun run = startGame();
        List<String> reports = new ArrayList<>();
        // The listener gets the category, the marker value and a status. An unknown number 9, an
        // empty number and an empty voice name each report Failure.
        AudioPlayerBase.setStatusListener((category, value, status) -> reports.add(category + ":" + value + ":" + status));
        run.pageLoaded(PAGE + "?BGMcheck{MUSIC_9_START}");
        assertEquals("BGM:MUSIC_9_START:" + AudioPlayerBaseStatus.Failure, reports.get(0));
        assertEquals(0, playingBgm(run));
        run.pageLoaded(PAGE + "?BGMcheck{MUSIC__START}");
        assertTrue(reports.contains("BGM:MUSIC__START:" + AudioPlayerBaseStatus.Failure));
        run.pageLoaded(PAGE + "?CVcheck{voice_}");
        assertTrue(reports.contains("CV:voice_:" + AudioPlayerBaseStatus.Failure));
    }

    @Test
    public void soundEffectsPlayTogetherAndTheMoveSoundIsThrottled() throws Exception {
        AppRun run = startGame();
        SEPlayer se = AppRun.field(run.activity, "sePlayer");
        List<MediaPlayer> playing = AppRun.field(se, "playerList");
        // Each SE request adds a MediaPlayer to playerList, so the page's request and Unity's
        // PlaySound give two players sounding together.
        run.pageLoaded(PAGE + "?SEcheck{others_00001}");
        Thread.sleep(500);
        run.unity("PlaySound", "SEcheck{others_00001}");
        assertEquals(2, playing.size());
        run.unity("PauseSE", "");
        assertFalse(se.getPlayer().isPlaying());
        run.unity("ResumeSE", "");
        assertTrue(se.getPlayer().isPlaying());

        // After 500 ms, moving to the quest page plays the move sound as a third player. Moving on
        // while a page is still loading adds none. After the gacha page loads, a move within 500
        // ms of the last one adds none either.
        Thread.sleep(500);
        run.navigate("https://game.example/quest/index");
        assertEquals(3, playing.size());
        run.navigate("https://game.example/gacha/index");
        assertEquals("silent while the page moves", 3, playing.size());
        run.pageLoaded("https://game.example/gacha/index");
        run.navigate("https://game.example/quest/index");
        assertEquals("within 500 ms", 3, playing.size());
    }

    @Test
    public void aVoicePlaysOncePerPageAndNotWhenSwitchedOff() {
        AppRun run = startGame();
        CVPlayer cv = AppRun.field(run.activity, "cvPlayer");
        // A voice marker makes one player per page. Unity asking again on the same page keeps it,
        // and loading another page makes a new one.
        run.pageLoaded(PAGE + "?CVcheck{voice_1}");
        MediaPlayer first = cv.getPlayer();
        assertNotNull(first);
        run.unity("PlaySound", "CVcheck{voice_1}");
        assertSame(first, cv.getPlayer());
        run.unity("PauseCV", "");
        assertFalse(first.isPlaying());
        run.unity("ResumeCV", "");
        assertTrue(first.isPlaying());

        run.pageLoaded("https://game.example/quest/index?CVcheck{voice_1}");
        assertNotNull(cv.getPlayer());
        assertFalse(first == cv.getPlayer());

        MediaPlayer second = cv.getPlayer();
        // After CV_OFF, a new page with a voice leaves the current player in place. The player
        // created for that voice is released at once, reaching state END.
        run.pageLoaded(PAGE + "?CV_OFF");
        List<ShadowMediaPlayer> made = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(shadow));
        run.pageLoaded("https://game.example/home/index?CVcheck{voice_1}");
        assertSame(second, cv.getPlayer());
        assertEquals("the voice made while off is released", ShadowMediaPlayer.State.END, made.get(0).getState());
    }

    @Test
    public void aDownloadedVoiceFilePlaysAndAMissingOneDoesNot() throws Exception {
        AppRun run = startGame();
        File sounds = run.activity.getFileStreamPath("sounds");
        // A three-byte ex_01.mp3 is written into the sounds directory. A missing name then leaves
        // no player, while the existing file plays and follows PauseCVEX and ResumeCVEX.
        sounds.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(sounds, "ex_01.mp3"))) {
            out.write(new byte[]{1, 2, 3});
        }
        CVEXPlayer cvex = AppRun.field(run.activity, "cvexPlayer");
        run.pageLoaded(PAGE + "?CVEXcheck{missing.mp3}");
        assertNull(cvex.getPlayer());
        run.pageLoaded(PAGE + "?CVEXcheck{ex_01.mp3}");
        assertTrue(cvex.getPlayer().isPlaying());
        run.unity("PauseCVEX", "");
        assertFalse(cvex.getPlayer().isPlaying());
        run.unity("ResumeCVEX", "");
        assertTrue(cvex.getPlayer().isPlaying());
    }
}
