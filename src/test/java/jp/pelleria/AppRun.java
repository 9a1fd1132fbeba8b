package jp.pelleria;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.pelleria.activities.MainActivity;

/**
 * Starts the app as Android does (App, then MainActivity) and plays the Unity engine's part.
 */
public class AppRun {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    /**
     * Every data source reports 500 ms of duration and no preparation delay, so players can
     * prepare.
     */
    public AppRun() {
        // the host's part: every sound the app opens is described to the media player's shadow
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // the work they posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Unity sends a command to the app. */
    public AppRun unity(String resultCode, String parameter) {
        // The idle lets work posted by the command run before the caller asserts.
        App.getInstance().receiveFromUnity(resultCode, parameter);
        idle();
        return this;
    }

    /**
     * Runs the main-looper tasks that are due now. Delayed tasks stay queued.
     */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on the app's own threads, running the main looper meanwhile. */
    public void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds and polls every 10 ms. The final idle runs whatever the
        // awaited work posted to the main looper.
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
            // Keeps the text after the first dot. A message without a dot is kept whole, because
            // indexOf returns -1 and that gives substring(0).
            messages.add(item.msg.substring(item.msg.indexOf('.') + 1));
        }
        return messages;
    }

    /** The page navigates to url, as the WebView asks its client; true means the app took it. */
    public boolean navigate(String url) {
        // Uses the String overload of shouldOverrideUrlLoading.
        boolean handled = shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
        idle();
        return handled;
    }

    /** The WebView has loaded url: it is the current page and the client hears that it finished. */
    public AppRun pageLoaded(String url) {
        // The entry is added to history first, so the page is already current when the client
        // runs.
        shadowOf(webView()).pushEntryToHistory(url);
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), url);
        idle();
        return this;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The dialog shown under tag, or null. */
    public Fragment dialog(String tag) {
        // Idling first lets a pending fragment transaction commit before the lookup.
        idle();
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** The user presses the dialog's positive button (OK or Yes). */
    public void pressPositive(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A private field of the program, read as the program reads it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        // Walks up from the runtime class so that fields declared in superclasses are found. When
        // names repeat, the nearest declaration wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A request of the page for url, as the WebView hands it to its client. */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        // Always a GET with no gesture and no redirect. The headers are null.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    public WebView webView() {
        // The WebView is expected to be the first child of mainLayout.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.mainLayout)).getChildAt(0);
    }

    public String lastLoadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    public boolean isVisible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
