/*
 * Takes a one-time snapshot of an Activity's display: the display size in pixels, the window's
 * visible frame (which excludes areas such as the status bar) and the density metrics. The getters
 * only read these stored values, so a new instance is needed to see a change after a rotation or
 * resize.
 */
package jp.pelleria.support;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * 画面サイズ等の情報をセットします
 */
public class DisplayInfo {
    private Point point = new Point();
    private Rect viewRect = new Rect();
    private DisplayMetrics displayMetrics;

    public DisplayInfo(Activity activity) {
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(viewRect);
        displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    public int getWidth() {
        return point.x;
    }

    public int getHeight() {
        return point.y;
    }

    public int getViewWidth() {
        return viewRect.width();
    }

    public int getViewHeight() {
        return viewRect.height();
    }

    public float getDensity() {
        return displayMetrics.density;
    }

    public float getXDpi() {
        return displayMetrics.xdpi;
    }

    public float getYDpi() {
        return displayMetrics.ydpi;
    }
}
