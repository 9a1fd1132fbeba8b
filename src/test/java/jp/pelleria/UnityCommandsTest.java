/*
 * Checks the commands Unity sends through AppRun.unity and the replies the app sends back, which
 * are read as receiveFromNative(name:value) lines from AppRun.unityMessages. The commands switch
 * the screen between Unity and the web view, redirect the web view, react to maintenance and
 * toggle whether Unity takes touches. Others report settings, set cookies, clear the cache and run
 * network work against a local TestServer. Whether Unity takes touches is read from the
 * isSkipEnable flag of the Unity frame layout.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import jp.pelleria.util.TouchSkippableFrameLayout;

@RunWith(RobolectricTestRunner.class)
public class UnityCommandsTest {
    private static final String QUEST = "https://game.example/quest/index";

    private static boolean unityTakesTouches(AppRun run) {
        TouchSkippableFrameLayout frame = AppRun.field(run.activity, "mUnityFrameLayout");
        // The frame skips touches when isSkipEnable is true, so Unity takes them when it is false.
        return !AppRun.<Boolean>field(frame, "isSkipEnable");
    }

    @Test
    public void unityHandsTheScreenToTheWebViewAndBack() {
        CookieManager.getInstance().setCookie("https://game.example", "appToken=tok");
        AppRun run = new AppRun().unity("ChangeNextViewController", "");
        String home = run.lastLoadedUrl();
        run.pageLoaded("https://game.example/home/index").pageLoaded(QUEST);
        // A second handover after pages have loaded does not reload. The web view keeps the first
        // URL, the second-to-last reply is FadeInCurrent, and the cookie is sent to Unity as well.
        run.unity("ChangeNextViewController", "");
        // the loaded page is faded in as it is
        assertEquals(home, run.lastLoadedUrl());
        List<String> toUnity = AppRun.unityMessages();
        assertEquals("receiveFromNative(FadeInCurrent:)", toUnity.get(toUnity.size() - 2));
        assertTrue(toUnity.contains("receiveFromNative(SendNativeCookieInfo:appToken=tok)"));

        run.navigate("https://game.example/gacha/index");
        // Success leaves the web view on the page it moved to and takes touches from Unity.
        // SuccessRedirect then loads a path on the game host, and RedirectNativeWebView loads a
        // full URL.
        run.unity("Success", "");
        assertEquals("https://game.example/gacha/index", run.lastLoadedUrl());
        assertFalse(unityTakesTouches(run));

        run.unity("SuccessRedirect", "/present/index");
        assertEquals("https://game.example/present/index", run.lastLoadedUrl());
        run.unity("RedirectNativeWebView", "https://game.example/event/index");
        assertEquals("https://game.example/event/index", run.lastLoadedUrl());
        assertTrue(run.isVisible(R.id.mainLayout));

        // Failed asks Unity to reboot, hides the web layout and gives touches back to Unity.
        run.unity("Failed", "");
        assertTrue(AppRun.unityMessages().contains("receiveFromNative(Reboot:)"));
        assertFalse(run.isVisible(R.id.mainLayout));
        assertTrue(unityTakesTouches(run));
    }

    @Test
    public void maintenanceBeforeTheGameStartsShowsTheWebViewAndAfterItReboots() {
        // Maintenance before the handover blanks Unity and shows the web layout. A second
        // Maintenance, with the web view now shown, reboots Unity and hides the web layout.
        AppRun run = new AppRun().unity("Maintenance", "");
        assertTrue(AppRun.unityMessages().contains("receiveFromNative(Blank:)"));
        assertTrue(run.isVisible(R.id.mainLayout));
        run.unity("Maintenance", "");
        assertTrue(AppRun.unityMessages().contains("receiveFromNative(Reboot:)"));
        assertFalse(run.isVisible(R.id.mainLayout));
    }

    @Test
    public void inputButtonFadeInPingSettingsCookieAndCacheCommands() {
        AppRun run = new AppRun().unity("ChangeNextViewController", "");
        // The button is created and shown first. EnableUnityInput true gives Unity touches and
        // hides the button, and HiddenUnityInputEnableButton takes touches away again.
        run.unity("CreateUnityInputEnableButton", "").unity("DisplayUnityInputEnableButton", "true");
        Button enable = AppRun.field(run.activity, "mEnableUnityButton");
        assertEquals("EnableUnity", enable.getText().toString());
        assertEquals(View.VISIBLE, enable.getVisibility());
        assertFalse(unityTakesTouches(run));
        run.unity("EnableUnityInput", "true");
        assertTrue(unityTakesTouches(run));
        assertEquals(View.INVISIBLE, enable.getVisibility());
        run.unity("HiddenUnityInputEnableButton", "");
        assertFalse(unityTakesTouches(run));
        assertEquals(View.INVISIBLE, enable.getVisibility());

        run.unity("FadeInEnd", "");
        // FadeInEnd answers with the debug launcher switched off.
        assertTrue(AppRun.unityMessages().contains("receiveFromNative(OpenDebugLuncher:false)"));
        run.unity("PingToNative", "");
        assertTrue(AppRun.unityMessages().contains("receiveFromNative(PingToNative:call from android native)"));
        AppRun.prefs().edit().putBoolean("playCV", false).commit();
        // With playCV false, SyncNativeSetting answers 1,0.
        run.unity("SyncNativeSetting", "");
        assertTrue(AppRun.unityMessages().contains("receiveFromNative(SyncNativeSetting:1,0)"));

        // The value is the URL, then the cookie after the comma, and the cookie replaces what the
        // host had.
        run.unity("SetCookieString", "https://game.example,lang=en");
        assertEquals("lang=en", CookieManager.getInstance().getCookie("https://game.example"));

        File cached = new File(run.activity.getCacheDir(), "crz7/v2/js/app.js");
        // A nested directory under the cache shows that ClearCache removes whole trees, leaving
        // the cache directory empty.
        cached.getParentFile().mkdirs();
        run.unity("ClearCache", "");
        assertEquals(0, run.activity.getCacheDir().list().length);
    }

    @Test
    public void networkCommandsAnswerUnity() throws Exception {
        try (TestServer server = new TestServer()) {
            AppRun run = new AppRun().unity("ChangeNextViewController", "").pageLoaded(server.origin() + "/home/index");
            server.serve("/api/download/resourceMap", "{\"data\":{\"size\":1024,\"resourceCount\":\"4\","
                    + "\"settings\":{\"prefix\":\"" + server.origin() + "/res/\"},\"downloads\":{\"1\":[]}}}");
            // GetNativeDownloadSize answers with the map's size, 1024, and NativeDownload succeeds
            // with an empty list.
            run.unity("GetNativeDownloadSize", "");
            run.waitFor(() -> AppRun.unityMessages().contains("receiveFromNative(GetNativeDownloadSizeSuccess:1024)"));
            run.unity("NativeDownload", "");
            run.waitFor(() -> AppRun.unityMessages().contains("receiveFromNative(NativeDownloadSuccess:)"));

            // A map without its fields turns both commands into Failed replies.
            server.serve("/api/download/resourceMap", "{\"data\":{}}");
            run.unity("GetNativeDownloadSize", "");
            run.waitFor(() -> AppRun.unityMessages().stream().anyMatch(m -> m.startsWith("receiveFromNative(GetNativeDownloadSizeFailed:")));
            run.unity("NativeDownload", "");
            run.waitFor(() -> AppRun.unityMessages().contains("receiveFromNative(NativeDownloadFailed:NativeDownload error.)"));

            // the API address is fixed to game.example, where nothing answers here
            run.unity("RequestHttpGet", "api/user/status");
            run.waitFor(() -> AppRun.unityMessages().stream().anyMatch(m -> m.startsWith("receiveFromNative(RequestHttpGetFailed:")));
        }
    }
}
