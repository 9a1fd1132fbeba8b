/*
 * Tests commands that the app reads from the URL of each finished page. Pages are reported loaded
 * through the WebView client. Effects are read back from preferences, loaded URLs, toasts, files,
 * Unity and library log tags, and the activity's private fields. startGame sets login cookies,
 * hands the screen over, waits for the BGM player and loads mypage.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jp.pelleria.audio.BGMPlayer;

@RunWith(RobolectricTestRunner.class)
public class PageFinishedTest {
    private static final String PAGE = "https://game.example/mypage/index";

    private AppRun startGame() {
        CookieManager.getInstance().setCookie("https://game.example", "appToken=tok");
        CookieManager.getInstance().setCookie("https://game.example", "userId=42");
        AppRun run = new AppRun().unity("ChangeNextViewController", "");
        // waitFor polls the private field until the activity's setup has filled it, so later sound
        // commands find a player.
        run.waitFor(() -> AppRun.field(run.activity, "bgmPlayer") != null);
        return run.pageLoaded(PAGE);
    }

    @Test
    public void aHomePageWithLoginCookiesStoresThemAndTheCookieString() {
        AppRun run = startGame();
        // A cookie without a value shows that the whole cookie string is stored as the manager
        // joins it, with "; " between the cookies.
        CookieManager.getInstance().setCookie("https://game.example", "flag");
        run.pageLoaded("https://game.example/home/index");
        assertEquals("tok", AppRun.prefs().getString("appToken", null));
        assertEquals("42", AppRun.prefs().getString("userId", null));
        assertEquals("appToken=tok; userId=42; flag", AppRun.prefs().getString("cookieString", null));
    }

    @Test
    public void soundSwitchesAreStoredAndTheSettingsPageReloads() {
        AppRun run = startGame();
        // BGM_OFF stores false and reloads settings with the current flags; later switches add up,
        // so after CV_OFF and SE_OFF it reads BGM=OFF&SE=OFF&HW=ON&CV=OFF.
        run.pageLoaded(PAGE + "?BGM_OFF");
        assertFalse(AppRun.prefs().getBoolean(BGMPlayer.PREF_KEY, true));
        assertEquals("https://game.example/others/settings?BGM=OFF&SE=ON&HW=ON&CV=ON", run.lastLoadedUrl());

        run.pageLoaded(PAGE + "?CV_OFF");
        assertFalse(AppRun.prefs().getBoolean("playCV", true));
        run.pageLoaded(PAGE + "?SE_OFF");
        assertEquals("https://game.example/others/settings?BGM=OFF&SE=OFF&HW=ON&CV=OFF", run.lastLoadedUrl());
    }

    @Test
    public void hardwareAccelerationIsStoredWithAToast() {
        AppRun run = startGame();
        run.pageLoaded(PAGE + "?HW_OFF");
        assertFalse(AppRun.prefs().getBoolean("isHardwareAccelerated", true));
        // The toast text is part of the rule, not only the stored flag.
        assertEquals("Hardware acceleration disabled", ShadowToast.getTextOfLatestToast());
        run.pageLoaded(PAGE + "?HW_ON");
        assertTrue(AppRun.prefs().getBoolean("isHardwareAccelerated", false));
    }

    @Test
    public void sendMsgToUnityReachesUnityOnlyAfterTheGameStarted() {
        // Before the view change, a sendMsgToUnity page is held back and does not reach Unity.
        AppRun run = new AppRun();
        CookieManager.getInstance().setCookie("https://game.example", "appToken=tok");
        run.pageLoaded("https://game.example/top/index?sendMsgToUnity{Opening}");
        assertFalse(AppRun.unityMessages().contains("receiveFromNativeWebView(Opening)"));
        run.unity("ChangeNextViewController", "");
        // the held message turns the next view change into a visit home
        assertEquals("https://game.example/top/index?app-ver=62&cid=&unity=1", run.lastLoadedUrl());

        // Once the game has started, the same command reaches Unity at once.
        run.pageLoaded(PAGE + "?sendMsgToUnity{Opening}");
        assertTrue(AppRun.unityMessages().contains("receiveFromNativeWebView(Opening)"));
    }

    @Test
    public void deleteCacheEmptiesTheCacheFolders() {
        AppRun run = startGame();
        // The cache holds a file two folders deep and an empty folder; deleteCache must keep crz7
        // itself but leave it with zero entries.
        File cached = new File(run.activity.getCacheDir(), "crz7/no-param/js/app.js");
        cached.getParentFile().mkdirs();
        new File(run.activity.getCacheDir(), "crz7/v2").mkdirs();
        run.pageLoaded(PAGE + "?deleteCache{}");
        assertEquals(0, new File(run.activity.getCacheDir(), "crz7").list().length);
    }

    @Test
    public void stopReviewPaymentAndPermissionCommandsReachTheirParts() {
        AppRun run = startGame();
        // mBilling is also set outside the main thread, and resumePayment needs it.
        run.waitFor(() -> AppRun.field(run.activity, "mBilling") != null);
        // BGMcheck with a track name creates a player, and stopSound then releases it to null.
        run.pageLoaded(PAGE + "?BGMcheck{MUSIC_1_START}");
        BGMPlayer bgm = AppRun.field(run.activity, "bgmPlayer");
        assertNotNull(bgm.getPlayer());
        run.pageLoaded(PAGE + "?stopSound{0_1_0}");
        assertNull(bgm.getPlayer());

        run.pageLoaded(PAGE + "?confirmNotifications{}");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(run.activity).getLastRequestedPermission().requestedPermissions[0]);

        run.pageLoaded(PAGE + "?resumePayment{}");
        // Payment and review are checked through the BillingRepository and PlayCore log tags.
        assertTrue(ShadowLog.getLogsForTag("BillingRepository").stream()
                .anyMatch(log -> log.msg.equals("queryPurchasesAsync called")));

        run.pageLoaded(PAGE + "?forceRequestReview{}");
        assertTrue(ShadowLog.getLogsForTag("PlayCore").stream()
                .anyMatch(log -> log.msg.contains("requestInAppReview")));
    }

    @Test
    public void resourceRecheckAsksTheResourceMapOfThePagesServer() throws Exception {
        // A local HTTP server answers the resource map, and try-with-resources stops it when the
        // test ends.
        try (TestServer server = new TestServer()) {
            server.serve("/api/download/resourceMap", "{\"data\":{\"size\":2048}}");
            AppRun run = startGame();
            // The token cookie is set for the server's own origin, the origin of the page that
            // carries the command.
            CookieManager.getInstance().setCookie(server.origin(), "appToken=tok");
            run.pageLoaded(server.origin() + "/home/index?resourceRecheck{3}");
            // The request runs on another thread, so waitFor polls until DownloadAsset is sent.
            run.waitFor(() -> AppRun.unityMessages().contains("receiveFromNativeWebView(DownloadAsset)"));
            Uri asked = Uri.parse(server.requests.get(0));
            assertEquals("/api/download/resourceMap", asked.getPath());
            // The query carries ver as JSON with key "1" and an empty value, plus appVer 62.
            assertEquals("{\"1\":\"\"}", asked.getQueryParameter("ver"));
            assertEquals("62", asked.getQueryParameter("appVer"));
        }
    }
}
