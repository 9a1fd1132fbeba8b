package jp.pelleria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.pelleria.activities.MainActivity;

/**
 * Starts the app as Android does (App, then MainActivity) and plays the Unity engine's part.
 */
public class AppRun {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public AppRun() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Unity sends a command to the app. */
    public AppRun unity(String resultCode, String parameter) {
        App.getInstance().receiveFromUnity(resultCode, parameter);
        idle();
        return this;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on the app's own threads, running the main looper meanwhile. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }

    /** The messages that reached Unity, as "method(key:value)". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg.substring(item.msg.indexOf('.') + 1));
        }
        return messages;
    }

    public WebView webView() {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.mainLayout)).getChildAt(0);
    }

    public String lastLoadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    public boolean isVisible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
