/*
 * Tests the retry of failed page loads. An HTTP 500 is reported through the WebView client, then
 * the main looper is moved two seconds ahead to run the delayed reload. The test checks the
 * reloaded URL, its Referer header, the loading layer and the back-to-title dialog.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import jp.pelleria.support.OKDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class NetworkRetryTest {
    private static final String QUEST = "https://game.example/quest/index";
    private static final String GACHA = "https://game.example/gacha/index";

    /** The WebView reports that loading url failed with HTTP 500. */
    private static void failed(AppRun run, String url, boolean mainFrame) {
        WebResourceRequest request = AppRun.request(url, mainFrame);
        shadowOf(run.webView()).getWebViewClient().onReceivedHttpError(run.webView(), request,
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        run.idle();
    }

    private static void twoSecondsLater() {
        // idleFor runs the delayed tasks due within two seconds, which here covers one scheduled
        // retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void aFailedPageReloadsWithTheLastGoodPageAsReferer() {
        AppRun run = new AppRun().unity("ChangeNextViewController", "").pageLoaded(QUEST);
        // GACHA is made current in the history while QUEST stays the last page that finished, so
        // the retry must send QUEST as Referer.
        run.navigate(GACHA);
        shadowOf(run.webView()).pushEntryToHistory(GACHA);
        failed(run, GACHA, true);
        assertTrue(run.isVisible(R.id.loadingLayout));
        twoSecondsLater();
        assertEquals(GACHA, run.lastLoadedUrl());
        assertEquals(QUEST, shadowOf(run.webView()).getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void afterFiveRetriesTheNetworkDialogSendsTheUserBackToTheTitle() {
        AppRun run = new AppRun().unity("ChangeNextViewController", "").pageLoaded(QUEST);
        // Five failures, each retried, show no dialog; the sixth opens backToTitle at once, with
        // no wait.
        for (int i = 0; i < 5; i++) {
            failed(run, QUEST, true);
            twoSecondsLater();
            assertNull(run.dialog("backToTitle"));
        }
        failed(run, QUEST, true);
        OKDialogFragment dialog = (OKDialogFragment) run.dialog("backToTitle");
        assertNotNull(dialog);
        assertEquals("Could not connect. Returning to the title screen.", dialog.getArguments().getString("message"));
        run.pressPositive(dialog);
        assertTrue(AppRun.unityMessages().contains("receiveFromNative(Reboot:)"));
        assertFalse(run.isVisible(R.id.mainLayout));
    }

    @Test
    public void beforeTheGameStartsOrForAPartOfThePageNothingIsRetried() {
        // Before the view change, a main-frame failure schedules nothing: no load and no loading
        // layer.
        AppRun run = new AppRun();
        run.navigate(QUEST);
        failed(run, QUEST, true);
        twoSecondsLater();
        assertFalse(run.isVisible(R.id.loadingLayout));
        assertNull(run.lastLoadedUrl());

        run.unity("ChangeNextViewController", "").pageLoaded(QUEST);
        // A failed sub-resource (mainFrame false) is not retried, so the last loaded URL is still
        // the top page from the view change.
        failed(run, "https://game.example/img/icon.png", false);
        twoSecondsLater();
        assertFalse(run.isVisible(R.id.loadingLayout));
        assertEquals("https://game.example/top/index?app-ver=62&cid=&unity=1", run.lastLoadedUrl());
    }
}
