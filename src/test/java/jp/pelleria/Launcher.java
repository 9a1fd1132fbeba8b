package jp.pelleria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the app under Robolectric, hands the screen to the web
 * view as the Unity engine does, and prints what a user would meet.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        // Asserts nothing. It prints the state after Unity's start command, including every
        // message logged to Unity so far.
        AppRun run = new AppRun().unity("ChangeNextViewController", "");
        System.out.println("== Pelleria started ==");
        System.out.println("web view loads:    " + run.lastLoadedUrl());
        System.out.println("web layer shown:   " + run.isVisible(R.id.mainLayout));
        System.out.println("start-up layer:    " + run.isVisible(R.id.startUpLayout));
        System.out.println("loading layer:     " + run.isVisible(R.id.loadingLayout));
        System.out.println("messages to Unity:");
        for (String message : AppRun.unityMessages()) {
            System.out.println("  " + message);
        }
    }
}
