/*
 * Tests what the app does with URLs the page navigates to once the game has started. Each case
 * calls shouldOverrideUrlLoading through the WebView's client, then checks its true or false
 * result and the intents, permission requests, loaded URLs and Unity messages that follow.
 * startGame hands the screen over and records mypage as the current page.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private AppRun startGame() {
        return new AppRun().unity("ChangeNextViewController", "")
                .pageLoaded("https://game.example/mypage/index");
    }

    @Test
    public void anOrdinaryPageIsLoadedByTheWebViewBehindTheLoadingView() {
        AppRun run = startGame();
        // false means the WebView loads the page itself; the loading layer stays until that page's
        // finish, after which FadeInCurrent goes to Unity.
        assertFalse(run.navigate("https://game.example/quest/index"));
        assertTrue(run.isVisible(R.id.loadingLayout));
        run.pageLoaded("https://game.example/quest/index");
        assertFalse(run.isVisible(R.id.loadingLayout));
        assertTrue(AppRun.unityMessages().contains("receiveFromNative(FadeInCurrent:)"));
    }

    @Test
    public void mailAndStoreLinksLeaveTheAppAndTheBrowserLinkOpensOutside() {
        // Each leaving case uses a fresh run, because the mail and store links finish the
        // activity.
        AppRun run = startGame();
        assertTrue(run.navigate("mailto:support@game.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(run.activity).getNextStartedActivity().getAction());
        assertTrue(run.activity.isFinishing());

        run = startGame();
        assertTrue(run.navigate("market://details?id=jp.pjgrappler"));
        assertEquals("market://details?id=jp.pjgrappler",
                shadowOf(run.activity).getNextStartedActivity().getDataString());
        assertTrue(run.activity.isFinishing());

        run = startGame();
        assertTrue(run.navigate("https://game.example/info#start_web:https://www.example.org/help"));
        // The browser intent shows up on the application's shadow, not the activity's, and the
        // activity keeps running.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/help", browser.getDataString());
        assertFalse(run.activity.isFinishing());
    }

    @Test
    public void pushCheckAsksForNotificationsOnceAndSendsThePushIdStoredAtStart() {
        AppRun run = startGame();
        // waitFor holds until the id reported by OneSignal has been written to preferences by the
        // app's own thread; only then does the push check send it.
        String pushUserId = OneSignal.getDeviceState().getUserId();
        run.waitFor(() -> pushUserId.equals(AppRun.prefs().getString("pushUserId", null)));
        // PUSH_CHECK_ON over https loads registerPushUserId with ptype 3 and the stored id, and
        // asks for POST_NOTIFICATIONS.
        assertTrue(run.navigate("https://game.example/others/push?x=pushCheck{PUSH_CHECK_ON}"));
        Uri sent = Uri.parse(run.lastLoadedUrl());
        assertEquals("/app/send/registerPushUserId", sent.getPath());
        assertEquals("3", sent.getQueryParameter("ptype"));
        assertEquals(pushUserId, sent.getQueryParameter("puid"));
        Object asked = shadowOf(run.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(run.activity).getLastRequestedPermission().requestedPermissions[0]);

        run.navigate("https://game.example/others/push?x=pushCheck{PUSH_CHECK_ON}");
        // The same request object as before shows the second ON did not ask again.
        assertSame(asked, shadowOf(run.activity).getLastRequestedPermission());
        // OFF over http loads the bare registration path on the same scheme and host, with no
        // query.
        assertTrue(run.navigate("http://game.example/others/push?x=pushCheck{PUSH_CHECK_OFF}"));
        assertEquals("http://game.example/app/send/registerPushUserId", run.lastLoadedUrl());
    }

    @Test
    public void resourceCheckAsksUnityToDownloadOrReloadsInMaintenance() {
        AppRun run = startGame();
        // resourceCheck asks Unity for DownloadAsset; after Maintenance, the same URL is loaded as
        // it is.
        assertTrue(run.navigate("https://game.example/home/index?resourceCheck{12}"));
        assertTrue(AppRun.unityMessages().contains("receiveFromNativeWebView(DownloadAsset)"));

        run.unity("Maintenance", "");
        run.navigate("https://game.example/home/index?resourceCheck{12}");
        assertEquals("https://game.example/home/index?resourceCheck{12}", run.lastLoadedUrl());
    }

    @Test
    public void theTopPageWhileLoggedInGoesToTheLoginPage() {
        // A stored token and user id make the top page redirect to appLogin with the token in the
        // query.
        AppRun.prefs().edit().putString("appToken", "tok").putString("userId", "42").commit();
        AppRun run = startGame();
        assertTrue(run.navigate("https://game.example/top/index"));
        assertEquals("https://game.example/app/top/appLogin?token=tok", run.lastLoadedUrl());
    }

    @Test
    public void theSettingsPageCarriesTheCurrentSoundAndHardwareSettings() {
        // Settings missing from preferences read as ON; here SE and HW are stored off, giving
        // BGM=ON&SE=OFF&HW=OFF&CV=ON.
        AppRun.prefs().edit().putBoolean("playSE", false).putBoolean("isHardwareAccelerated", false).commit();
        AppRun run = startGame();
        assertTrue(run.navigate("https://game.example/others/settings"));
        assertEquals("https://game.example/others/settings?BGM=ON&SE=OFF&HW=OFF&CV=ON", run.lastLoadedUrl());
    }
}
