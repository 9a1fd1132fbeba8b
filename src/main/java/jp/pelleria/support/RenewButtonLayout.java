/*
 * A vertical layout that holds one reload image near the top, sized and placed in proportion to
 * screen width. The image is the drawable named header_reload. If it is absent, nothing is built
 * and getRenewButton returns null. Lengths are in units of a 320-wide reference, scaled as width *
 * units / 320 with integer division.
 */
package jp.pelleria.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class RenewButtonLayout extends LinearLayout {

    private LinearLayout linearLayout;
    private ImageView btn;
    private DisplayInfo disp;
    private Activity activity;

    public RenewButtonLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        disp = new DisplayInfo(activity);
        if (useReloadButton()) {
            setRenewButton();
        }
    }

    public boolean useReloadButton() {
        return getDrawableId() > 0;
    }

    private int getDrawableId() {
        return activity.getResources().getIdentifier("header_reload", "drawable", activity.getPackageName());
    }

    protected void setRenewButton() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.TOP);
        linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(getPaddingSize(constant.RENEW_BUTTON_PADDING_HORIZONTAL, constant.RENEW_BUTTON_ICON_RIGHT),
                getPaddingSizeY(constant.RENEW_BUTTON_PADDING_TOP), 0, 0);

        btn = new ImageView(activity);
        btn.setImageResource(getDrawableId());
        btn.setScaleType(ImageView.ScaleType.FIT_XY);

        linearLayout.addView(btn, new LinearLayout.LayoutParams(getIconWidth(), getIconHeight()));
        addView(linearLayout);
    }

    private int getDisplayWidth() {
        return 320;
    }

    private int getPaddingSizeY(int w) {
        return getPaddingSize(w, false);
    }

    private int getPaddingSize(int w, boolean isIconRight) {
        // With width 1080, w = 10 and a 100 px icon, this gives 1080*310/320 = 1046, minus 100 =
        // 946 px of left padding.
        if (isIconRight) {
            // Icon on the right: the left padding puts the icon's right edge w units from the right
            // edge of the screen.
            return (disp.getWidth() * (getDisplayWidth() - w) / getDisplayWidth()) - getIconWidth();
        } else {
            // Top padding also scales by width, not height: on a 1080 px wide screen, 10 units
            // give 1080*10/320 = 33 px.
            return disp.getWidth() * w / getDisplayWidth();
        }
    }

    public int getIconHeight() {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), getDrawableId());
        double width = bitmap.getWidth();
        double height = bitmap.getHeight();
        // The product keeps the bitmap's aspect ratio times the fix factor; it is truncated to int
        // and then integer-divided by the bitmap width, and the bitmap is decoded again on each
        // call.
        return (int) (getIconWidth() * height * constant.RENEW_BUTTON_FIX_HEIGHT_ASPECT) / (int) width;
    }

    public int getIconWidth() {
        return disp.getWidth() * constant.RENEW_BUTTON_ICON_WIDTH_BASE / getDisplayWidth();
    }

    public ImageView getRenewButton() {
        return btn;
    }

}
