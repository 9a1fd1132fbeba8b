/*
 * Checks start-up. The activity tells Unity ChangedViewController and keeps the web layout hidden
 * until Unity's ChangeNextViewController, which loads the top page with the app version and
 * unity=1 and replaces the start-up layout with the main one.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startHandsTheScreenToTheWebViewOnUnitysCommand() {
        AppRun run = new AppRun();
        assertTrue(AppRun.unityMessages().contains("receiveFromNative(ChangedViewController:)"));
        assertFalse(run.isVisible(R.id.mainLayout));
        assertFalse(run.webView().getSettings().getAllowFileAccessFromFileURLs());

        run.unity("ChangeNextViewController", "");

        assertEquals("https://game.example/top/index?app-ver=62&cid=&unity=1", run.lastLoadedUrl());
        assertTrue(run.isVisible(R.id.mainLayout));
        assertFalse(run.isVisible(R.id.startUpLayout));
    }
}
