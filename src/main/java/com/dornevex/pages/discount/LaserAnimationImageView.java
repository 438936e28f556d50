/*
 * An ImageView whose background is picked from a fixed set of discount percentages, and which can
 * be given an explicit pixel size and top-left offset. setPercentAnimation and setDimensions act
 * independently of each other. The dimensions only take effect inside a RelativeLayout parent,
 * because they are applied through RelativeLayout.LayoutParams.
 */
package com.dornevex.pages.discount;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dornevex.R;

public class LaserAnimationImageView extends ImageView {

    private static final int CIRCLE_WIDTH = 320;
    private static final int CIRCLE_HEIGHT = 320;

    public LaserAnimationImageView(final Context context) {
        super(context);
    }

    public LaserAnimationImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These hold the last values passed to setDimensions; the view itself never reads them back.
     */
    protected float width;
    protected float height;
    protected float marginLeft;
    protected float marginTop;

    public void setPercentAnimation(final int percent) {
        // Only 5, 10, 15, 20, 25, 50, 75 and 100 change the background; any other value, such as
        // 30, leaves the current background in place.
        switch (percent) {
            case 5:
                setBackgroundResource(R.drawable.laser_animation_5);
                break;
            case 10:
                setBackgroundResource(R.drawable.laser_animation_10);
                break;
            case 15:
                setBackgroundResource(R.drawable.laser_animation_15);
                break;
            case 20:
                setBackgroundResource(R.drawable.laser_animation_20);
                break;
            case 25:
                setBackgroundResource(R.drawable.laser_animation_25);
                break;
            case 50:
                setBackgroundResource(R.drawable.laser_animation_50);
                break;
            case 75:
                setBackgroundResource(R.drawable.laser_animation_75);
                break;
            case 100:
                setBackgroundResource(R.drawable.laser_animation_100);
                break;
            default:
                break;
        }
    }

    public void setDimensions(final float w, final float h, final float ml, final float mt) {
        width = w;
        height = h;
        marginLeft = ml;
        marginTop = mt;
        // The casts drop the fraction, so a width of 120.9 becomes 120 pixels.
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) width, (int)height);
        // Only the left and top margins position the view; the right and bottom margins are always
        // zero.
        lp.setMargins((int)marginLeft, (int)marginTop, 0, 0);
        setLayoutParams(lp);
    }

}
