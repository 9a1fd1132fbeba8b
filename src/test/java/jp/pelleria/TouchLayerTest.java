/*
 * Checks the tap layer over the screen. Each touch adds an AnimationImageView centred on the touch
 * point that removes itself when its animation ends, and a tap still presses the start button
 * beneath. The options menu offers Settings. Touches are built as MotionEvents and dispatched
 * straight to the layer.
 */
package jp.pelleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.pelleria.activities.AnimationImageView;

@RunWith(RobolectricTestRunner.class)
public class TouchLayerTest {

    private static void touch(ViewGroup layer, int action, float x, float y) {
        // Down time and event time are the same instant, with meta state 0, which is enough for a
        // single-point event.
        long now = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aTapShowsTheEffectWhereItLandsUntilTheAnimationEnds() {
        AppRun run = new AppRun().unity("ChangeNextViewController", "");
        ViewGroup layer = run.activity.findViewById(R.id.tap_layout);
        touch(layer, MotionEvent.ACTION_DOWN, 200, 300);
        touch(layer, MotionEvent.ACTION_UP, 200, 300);
        assertEquals(1, layer.getChildCount());
        AnimationImageView effect = (AnimationImageView) layer.getChildAt(0);
        // Half of the 100dp effect in pixels. At density 1 that is 50, so a tap at x=200 puts the
        // left edge at 150.
        float half = 50 * run.activity.getResources().getDisplayMetrics().density;
        // the 100dp effect is placed with its centre on the tap
        assertEquals(200 - half, effect.getTranslationX(), 0.01);
        // The effect is removed once its animation finishes, leaving the layer empty.
        run.waitFor(() -> layer.getChildCount() == 0);
    }

    @Test
    public void aLayerHandedInRemovesItsFinishedEffects() {
        AppRun run = new AppRun().unity("ChangeNextViewController", "");
        FrameLayout layer = new FrameLayout(run.activity);
        // A layer handed in through setTapLayout behaves the same: the effect appears on
        // ACTION_DOWN alone and is removed when done.
        run.activity.setTapLayout(layer);
        touch(layer, MotionEvent.ACTION_DOWN, 200, 300);
        assertEquals(1, layer.getChildCount());
        run.waitFor(() -> layer.getChildCount() == 0);
    }

    @Test
    public void aTapOnTheStartButtonPressesIt() {
        AppRun run = new AppRun();
        View startUp = run.activity.findViewById(R.id.startUpLayout);
        startUp.setVisibility(View.VISIBLE);
        View root = startUp.getRootView();
        // A real measure and layout at 1080x1920 give the start button a hit rectangle to aim at.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Rect button = new Rect();
        run.activity.findViewById(R.id.startButton).getHitRect(button);

        ViewGroup layer = run.activity.findViewById(R.id.tap_layout);
        touch(layer, MotionEvent.ACTION_DOWN, button.centerX(), button.centerY());
        touch(layer, MotionEvent.ACTION_UP, button.centerX(), button.centerY());
        // Pressing the button through the tap layer hides the start-up layout.
        assertFalse(run.isVisible(R.id.startUpLayout));
    }

    @Test
    public void theOptionsMenuHoldsSettings() {
        AppRun run = new AppRun();
        MenuBuilder menu = new MenuBuilder(run.activity);
        assertTrue(run.activity.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        // Selecting Settings is reported as handled.
        assertTrue(run.activity.onOptionsItemSelected(settings));
    }
}
