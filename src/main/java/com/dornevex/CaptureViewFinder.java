/*
 * Draws four red corner brackets around the camera's framing rectangle, as an overlay for the
 * zxing scanner that reports to it through ViewFinderCallback. onCameraManagerStarted keeps the
 * CameraManager, calculateRectBorders builds one line array per corner from its framing rect, and
 * onDraw strokes them. After onCameraManagerStopped the manager is null, so draws paint nothing
 * until the next start.
 */
package com.dornevex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.ViewFinderCallback;
import com.google.zxing.client.android.camera.CameraManager;

public class CaptureViewFinder extends View implements ViewFinderCallback {

	/**
	 * Length in pixels of each bracket arm along the rectangle's edges.
	 */
	private static final int BORDER_SIZE = 20;
	private static final float STROKE_WIDTH = 6f;

	private Paint paint;

	/**
	 * Each array holds two segments as x0,y0,x1,y1 groups, the form Canvas.drawLines takes; null
	 * until first calculated.
	 */
	private float[] topLeft;
	private float[] topRight;
	private float[] bottomLeft;
	private float[] bottomRight;

	private CameraManager cameraManager;
	private Rect framingRect;

	public CaptureViewFinder(Context context)
	{
		super(context);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(getResources().getColor(R.color.red));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.MITER);
		paint.setStrokeWidth(STROKE_WIDTH);
		paint.setStrokeMiter(50);
	}

	private boolean hasRectBorders()
	{
		return (topLeft != null && topRight != null && bottomLeft != null && bottomRight != null);
	}

	/**
	 * Rebuilds the arrays when the manager returns a different Rect object or any array is
	 * missing. Returns true whenever a manager is set, rebuilt or not, and false when none is.
	 */
	private boolean calculateRectBorders()
	{
		boolean needToInvalidate = false;

		if (cameraManager != null)
		{
			if (framingRect != cameraManager.getFramingRect() || !hasRectBorders())
			{
				framingRect = cameraManager.getFramingRect();

				// The horizontal arm overshoots the corner by half the stroke width so both
				// strokes meet squarely. For left 100, top 50: (120,50) to (97,50), then (100,50)
				// to (100,70).
				topLeft = new float[]{
					framingRect.left + BORDER_SIZE, framingRect.top,
					framingRect.left - (STROKE_WIDTH / 2), framingRect.top,
					framingRect.left, framingRect.top,
					framingRect.left, framingRect.top + BORDER_SIZE};

				topRight = new float[]{
					framingRect.right - BORDER_SIZE, framingRect.top,
					framingRect.right + (STROKE_WIDTH / 2), framingRect.top,
					framingRect.right, framingRect.top,
					framingRect.right, framingRect.top + BORDER_SIZE};

				bottomLeft = new float[]{
					framingRect.left + BORDER_SIZE, framingRect.bottom,
					framingRect.left - (STROKE_WIDTH / 2), framingRect.bottom,
					framingRect.left, framingRect.bottom,
					framingRect.left, framingRect.bottom - BORDER_SIZE};

				bottomRight = new float[]{
					framingRect.right - BORDER_SIZE, framingRect.bottom,
					framingRect.right + (STROKE_WIDTH / 2), framingRect.bottom,
					framingRect.right, framingRect.bottom,
					framingRect.right, framingRect.bottom - BORDER_SIZE};

				needToInvalidate = true;
			}
			else
			{
				needToInvalidate = true;
			}
		}

		return needToInvalidate;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (calculateRectBorders())
		{
			canvas.drawLines(topLeft, paint);
			canvas.drawLines(topRight, paint);
			canvas.drawLines(bottomLeft, paint);
			canvas.drawLines(bottomRight, paint);
		}
	}

	/**
	 * Computes the borders and requests a redraw at once, so the brackets appear without waiting
	 * for another invalidation.
	 */
	@Override
	public void onCameraManagerStarted(CameraManager cameraManager)
	{
		this.cameraManager = cameraManager;
		calculateRectBorders();
		invalidate();
	}

	@Override
	public void onCameraManagerStopped(CameraManager cameraManager)
	{
		this.cameraManager = null;
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint resultPoint)
	{
		// don't care
	}
}
