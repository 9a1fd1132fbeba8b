/*
 * Tests how the main screen answers the back key once the game has started. Each case builds a
 * history by reporting loaded pages, sends the key to the activity and then checks the current
 * history item, the messages logged for Unity and the finish dialog.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.pelleria.support.YesNoDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
    private static final String MYPAGE = "https://game.example/mypage/index";

    private static AppRun startGame(String... pages) {
        // The view change hands the screen to the web view; the pages are pushed after it in
        // order, so the last one becomes current.
        AppRun run = new AppRun().unity("ChangeNextViewController", "");
        for (String page : pages) run.pageLoaded(page);
        return run;
    }

    private static boolean back(AppRun run) {
        // The return value says whether the activity used the key; idling lets any navigation or
        // dialog it posted take place.
        boolean handled = run.activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run.idle();
        return handled;
    }

    private static String currentPage(AppRun run) {
        // The current back-forward item reflects the pushed history plus any step back the app
        // made.
        return run.webView().copyBackForwardList().getCurrentItem().getUrl();
    }

    @Test
    public void backGoesToThePreviousPage() {
        AppRun run = startGame(MYPAGE, "https://game.example/quest/index");
        assertTrue(back(run));
        assertEquals(MYPAGE, currentPage(run));
    }

    @Test
    public void whileUnityIsShownUnityGetsTheBackButton() {
        CookieManager.getInstance().setCookie("https://game.example", "appToken=tok");
        AppRun run = startGame(MYPAGE, "https://game.example/quest/index?sendMsgToUnity{Battle}");
        back(run);
        assertTrue(AppRun.unityMessages().contains("receiveFromNative(PushBackButton:)"));
        // The page stays put because the key went to Unity instead of the history.
        assertEquals("https://game.example/quest/index?sendMsgToUnity{Battle}", currentPage(run));
    }

    @Test
    public void noWayBackOntoOrFromTutorialsServerListOrUnityCommands() {
        // Three fresh runs: back on a tutorial page stays there, and back does not return onto a
        // serverList page or a sendMsgToUnity page; in the last case no finish dialog appears
        // either.
        AppRun run = startGame(MYPAGE, "https://game.example/tutorial/step1");
        back(run);
        assertEquals("https://game.example/tutorial/step1", currentPage(run));

        run = startGame("https://game.example/others/serverList", MYPAGE);
        back(run);
        assertEquals(MYPAGE, currentPage(run));

        run = startGame("https://game.example/home/index?sendMsgToUnity{Gacha}", MYPAGE);
        back(run);
        assertEquals(MYPAGE, currentPage(run));
        assertNull(run.dialog("confirmFinish"));
    }

    @Test
    public void withNoWayBackTheFinishDialogAsksAndYesRebootsThroughUnity() {
        // Here the tutorial page leaves no way back, so confirmFinish must appear; Yes sends
        // Reboot to Unity and hides the web layer.
        AppRun run = startGame(MYPAGE, "https://game.example/tutorial/step1");
        back(run);
        YesNoDialogFragment dialog = (YesNoDialogFragment) run.dialog("confirmFinish");
        assertNotNull(dialog);
        run.pressPositive(dialog);
        assertTrue(AppRun.unityMessages().contains("receiveFromNative(Reboot:)"));
        assertFalse(run.isVisible(R.id.mainLayout));
    }

    @Test
    public void whileALoadIsUnderWayBackDoesNothing() {
        AppRun run = startGame(MYPAGE, "https://game.example/quest/index");
        // navigate starts a load with no finish reported; back during it is consumed but changes
        // neither the page nor the dialogs.
        run.navigate("https://game.example/gacha/index");
        assertTrue(back(run));
        assertEquals("https://game.example/quest/index", currentPage(run));
        assertNull(run.dialog("confirmFinish"));
    }
}
