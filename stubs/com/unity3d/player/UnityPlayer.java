// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer); the engine
// itself is not rebuilt. It is a plain View holder with the surface the activity makes
// transparent, and UnitySendMessage hands each message on to the log, where a run reads it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    private final SurfaceView mGlView;

    public UnityPlayer(Activity activity) {
        super(activity);
        mGlView = new SurfaceView(activity);
        addView(mGlView);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }

    public View getView() {
        return this;
    }

    /**
     * These lifecycle calls do nothing, since no engine runs.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void newIntent(Intent intent) {
    }

    public void lowMemory() {
    }
}
