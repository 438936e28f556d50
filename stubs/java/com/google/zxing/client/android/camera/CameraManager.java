// Stand-in for zxing's Android CameraManager: no camera; only a framing rectangle centred on the
// screen.
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Unlike zxing's, this never returns null without an open camera, and its size is never clamped.
 */
public class CameraManager {

    private final Context context;
    private Rect framingRect;

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * A rectangle 5/8 of the screen's width and height, centred on the screen. It is computed on
     * the first call and the same Rect object is returned afterwards.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            int width = screenWidth * 5 / 8;
            int height = screenHeight * 5 / 8;
            int left = (screenWidth - width) / 2;
            int top = (screenHeight - height) / 2;
            framingRect = new Rect(left, top, left + width, top + height);
        }
        return framingRect;
    }
}
