/*
 * Draws an outer ring, an inner progress arc and centred text in a custom view. init reads XML
 * attributes into two Circle holders and one Text holder. onSizeChanged turns the view size into
 * the shared arc rectangle, the centre point and the text box, then sizes the text. onDraw paints
 * the outer ring, the inner arc and the text in that order with one shared Paint. The setters
 * change holder fields and post a redraw, so angles, scale, width and alpha can be animated
 * without new layout; only setText and a size change rerun text sizing.
 */
package com.dornevex.pages.discount;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.dornevex.R;
import com.dorririx.android.utils.Conversions;
import com.dorririx.android.utils.HelperTextUtils;

public class CircularProgressView extends View {

    private static final boolean DEBUG = false;

    /**
     * Start angle for every arc: Canvas.drawArc puts 0 degrees at three o'clock and grows
     * clockwise, so 270 makes fill angle 0 sit at twelve o'clock.
     */
    private static final float INITIAL_ANGLE = 270;

    public static final int DEFAULT_INNER_CIRCLE_WIDTH_IN_DP = 8;
    public static final int DEFAULT_OUTER_CIRCLE_WIDTH_IN_DP = 16;
    public static final int DEFAULT_TEXT_HORIZ_MARGIN_IN_DP = 16;
    public static final int DEFAULT_TEXT_TOP_MARGIN_IN_DP = 8;
    /**
     * Format filled with the inner arc's percent, so 25 is shown as "25"; used when no text_format
     * attribute is given.
     */
    public static final String DEFAULT_FORMAT_STRING_TEXT = "%d";
    public static final String DEFAULT_FORMAT_STRING_SUBTEXT = "";
    /**
     * Upper bound handed to the HelperTextUtils size searches.
     */
    public static final int DEFAULT_MAX_FONT_SIZE_SEARCH = 600;

    /**
     * Centre of the arc rectangle, set in onSizeChanged; all text is centred on it.
     */
    protected float middleX;
    protected float middleY;
    /**
     * Reused by drawCircle for the scaled arc bounds, so onDraw allocates no RectF per frame.
     */
    private RectF scaledRect;

    protected Circle innerCircle;
    protected Circle outerCircle;
    protected Text progressText;

    /**
     * One Paint shared by all drawing; each draw step sets style, colour and alpha again before
     * use.
     */
    private Paint paint;

    private static final String TAG = "CircularProgressView";

    public CircularProgressView(Context context) {
        super(context);
        init(null, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads every attribute once at construction. Widths and margins fall back to dp defaults
     * converted to pixels for this display. The outer ring defaults to a full white 0 to 360 ring,
     * and the inner arc to red with an empty 0 to 0 sweep.
     */
    private void init(AttributeSet attrs, int defStyle) {
        innerCircle = new Circle(); outerCircle = new Circle(); progressText = new Text();

        final int defaultTextHorizontalMargins = Math.round(Conversions.dpToPx(getContext(), DEFAULT_TEXT_HORIZ_MARGIN_IN_DP));
        final int defaultTextTopMargin = Math.round(Conversions.dpToPx(getContext(), DEFAULT_TEXT_TOP_MARGIN_IN_DP));

        final int defaultOuterCircleWidth = Math.round(Conversions.dpToPx(getContext(), DEFAULT_OUTER_CIRCLE_WIDTH_IN_DP));
        final int defaultInnerCircleWidth = Math.round(Conversions.dpToPx(getContext(), DEFAULT_INNER_CIRCLE_WIDTH_IN_DP));

        // Values are resolved against defStyle; the TypedArray must be recycled, which happens
        // only after every value is read.
        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.CircularProgress, defStyle, 0);

        //outer circle
        outerCircle.color = attributes.getColor(R.styleable.CircularProgress_outer_color, Color.WHITE);
        outerCircle.width = attributes.getDimensionPixelSize(R.styleable.CircularProgress_outer_width, defaultOuterCircleWidth);
        outerCircle.isValid = attributes.getBoolean(R.styleable.CircularProgress_outer_valid, true);
        outerCircle.scaleFactor = attributes.getFloat(R.styleable.CircularProgress_outer_scale, 1);
        outerCircle.fillStart = attributes.getFloat(R.styleable.CircularProgress_outer_fill_start, 0);
        outerCircle.fillEnd = attributes.getFloat(R.styleable.CircularProgress_outer_fill_end, 360);
        outerCircle.alpha = attributes.getFloat(R.styleable.CircularProgress_outer_alpha, 1);

        //inner circle
        innerCircle.color = attributes.getColor(R.styleable.CircularProgress_inner_color, Color.RED);
        innerCircle.width = attributes.getDimensionPixelSize(R.styleable.CircularProgress_inner_width, defaultInnerCircleWidth);
        innerCircle.isValid = attributes.getBoolean(R.styleable.CircularProgress_inner_valid, true);
        innerCircle.scaleFactor = attributes.getFloat(R.styleable.CircularProgress_inner_scale, 1);
        innerCircle.fillStart = attributes.getFloat(R.styleable.CircularProgress_inner_fill_start, 0);
        innerCircle.fillEnd = attributes.getFloat(R.styleable.CircularProgress_inner_fill_end, 0);
        innerCircle.alpha = attributes.getFloat(R.styleable.CircularProgress_inner_alpha, 1);

        //text
        progressText.isValid = attributes.getBoolean(R.styleable.CircularProgress_text_valid, true);
        progressText.formatString = attributes.getString(R.styleable.CircularProgress_text_format);
        progressText.color = attributes.getColor(R.styleable.CircularProgress_text_color, Color.WHITE);
        progressText.horizontalMarginsSize = attributes.getDimensionPixelSize(R.styleable.CircularProgress_text_horiz_margins, defaultTextHorizontalMargins);
        // The top margin has no attribute and always takes the 8dp default.
        progressText.topMarginSize = defaultTextTopMargin;
        // getString gives null for a missing text_format, so the "%d" default is put in.
        if(progressText.formatString == null)
            progressText.formatString = DEFAULT_FORMAT_STRING_TEXT;

        // If the text size is set, then we don't compute it
        int size = attributes.getDimensionPixelSize(R.styleable.CircularProgress_text_size, -1);
        // -1 marks an absent text_size; any value of 0 or more pins the size and stops
        // findBestTextSize from changing it.
        if(size >= 0) {
            progressText.size = size;
            progressText.isCustomSize = true;
        }

        progressText.scaleFactor = attributes.getFloat(R.styleable.CircularProgress_text_scale, 1);
        progressText.alpha = attributes.getFloat(R.styleable.CircularProgress_text_alpha, 1);

        attributes.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.scaledRect = new RectF();
    }

    /**
     * Sizes the view from the measure spec modes, mostly as a square. An EXACTLY side is kept as
     * given, and an AT_MOST side is clamped by the other side. For example, width AT_MOST 300 with
     * height AT_MOST 500 gives 300 by 300, while width AT_MOST 200 with height EXACTLY 300 gives
     * 200 by 300. Two EXACTLY sides keep both sizes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = 0;
        int desiredHeight = 0;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if(heightMode == MeasureSpec.EXACTLY){
            desiredHeight = heightSize;
            if(widthMode == MeasureSpec.AT_MOST){
                if(desiredHeight > widthSize)
                    desiredWidth = widthSize;
                else
                    desiredWidth = desiredHeight;
            }else if(widthMode == MeasureSpec.EXACTLY){
                desiredWidth = widthSize;
            }else if(widthMode == MeasureSpec.UNSPECIFIED){
                desiredWidth = desiredHeight;
            }
        }else if(heightMode == MeasureSpec.AT_MOST){
            if(widthMode == MeasureSpec.AT_MOST){
                if(heightSize > widthSize)
                    desiredWidth = desiredHeight = widthSize;
                else
                    desiredWidth = desiredHeight = heightSize;
            }else if(widthMode == MeasureSpec.EXACTLY){
                desiredWidth = widthSize;
                if(heightSize > widthSize)
                    desiredHeight = widthSize;
                else
                    desiredHeight = heightSize;
            }else if(widthMode == MeasureSpec.UNSPECIFIED){
                desiredWidth = desiredHeight = heightSize;
            }
        }else if(heightMode == MeasureSpec.UNSPECIFIED){
            if(widthMode == MeasureSpec.AT_MOST){
                desiredWidth = desiredHeight =  widthSize;
            }else if(widthMode == MeasureSpec.EXACTLY){
                desiredWidth = widthSize;
                desiredHeight = widthSize;
            }else if(widthMode == MeasureSpec.UNSPECIFIED){
                // With both sides unspecified, the smaller of the two spec sizes is used for both.
                desiredHeight = desiredWidth = heightSize > widthSize ? widthSize : heightSize;
            }
        }

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    protected void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    /**
     * Gives the circle the padded content box, inset on every side by the outer ring's stroke
     * width, or by the inner arc's when the outer ring is invalid, so both circles get the same
     * rectangle. A stroke is centred on its path, so this inset leaves half a stroke between the
     * ring and the padding. For example, a 200px view with no padding and a 16px ring gets
     * 16..184.
     */
    protected void calculateCircleDimensions(Circle circle, int width, int height) {
        final int startLeft = getPaddingLeft();
        final int endRight = width - getPaddingRight();

        final int startTop = getPaddingTop();
        final int endBottom = height - getPaddingBottom();

        final Circle leader =  ( outerCircle.isValid ? outerCircle : innerCircle );

        final float padding = leader.width;

        circle.dimensions = new RectF(startLeft + padding, startTop + padding, endRight - padding, endBottom - padding);
    }

    /**
     * On each real size change, lays out both circles, takes the centre from the shared rectangle
     * and derives the text box. Sizing comes last because findBestTextSize reads maxWidth and
     * maxHeight. A zero size or an unchanged size is skipped.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(w != 0 || h != 0) {
            if(w != oldw || h != oldh) {
                //calculate the circle dimensions
                calculateCircleDimensions(outerCircle, w, h);
                calculateCircleDimensions(innerCircle, w, h);

                //set the center of the circle
                middleX = (innerCircle.dimensions.right - innerCircle.dimensions.left) / 2f + innerCircle.dimensions.left;
                middleY = (innerCircle.dimensions.bottom - innerCircle.dimensions.top) / 2f + innerCircle.dimensions.top;

                //call setMaxTextSize after the circle dimensions are calcuated, as we query the respective text area width
                Circle widestCircle = outerCircle.isValid ? outerCircle : innerCircle;

                // The text area is the ring rectangle less one stroke width. With a 168px
                // rectangle and a 16px stroke that is 152px; 16px side margins cut it to 120px
                // wide, and the 8px top margin to 144px high.
                final float maxWidth = widestCircle.dimensions.width() - widestCircle.width;
                final float maxHeight = widestCircle.dimensions.height() - widestCircle.width;

                progressText.maxWidth = maxWidth - progressText.horizontalMarginsSize*2;
                progressText.maxHeight = maxHeight - progressText.topMarginSize;

                findBestTextSize();
            }
        }
    }

    /**
     * Auto-sizes only visible text without a fixed size, and only once onSizeChanged has set a
     * non-zero text box. The format is filled with 100, the widest percent, so the chosen size
     * also fits every smaller value; up to two centred lines are allowed.
     */
    protected void findBestTextSize() {
        if(progressText.isValid && !progressText.isCustomSize && progressText.maxWidth != 0 && progressText.maxHeight != 0) {
            final int percent = 100;
            final String tutorialText = String.format(progressText.formatString, percent);

            progressText.size = HelperTextUtils.findLargestMultilineTextSize(paint, tutorialText, progressText.maxWidth, progressText.maxHeight, DEFAULT_MAX_FONT_SIZE_SEARCH, Layout.Alignment.ALIGN_CENTER, 2);
        }
    }

    /**
     * Replaces the format string. Plain text also works, because String.format ignores the unused
     * percent argument, but a literal percent sign must be written as %%. Null empties the text
     * and leaves isValid as it was; any other value turns the text on. The size is recomputed
     * before the redraw.
     */
    public void setText(String text) {
        if(text == null)
            progressText.formatString = "";
        else {
            progressText.formatString = text;
            progressText.isValid = true;
        }

        findBestTextSize();
        postInvalidate();
    }

    /**
     * Share of a full turn covered by the arc, rounded: fillStart 0 and fillEnd 90 give 25, and a
     * negative sweep gives a negative value.
     */
    protected int getPercentFilled(Circle circle) {
        return Math.round(100f * (circle.fillEnd - circle.fillStart) / 360f);
    }

    /**
     * Returns original scaled about its own centre. The result goes into pastInRect when one is
     * given, so callers can reuse a rectangle. For example, 0..100 scaled by 0.5 gives 25..75, and
     * a factor above 1 grows the rectangle past the original bounds.
     */
    public static RectF scale(RectF original, RectF pastInRect, float scaleFactor)
    {
        RectF scaledRect;

        if(pastInRect == null)
            scaledRect = new RectF();
        else
            scaledRect = pastInRect;

        final float originalWidth = original.width();
        final float originalHeight = original.height();
        final float originalMiddleX = original.left + originalWidth / 2;
        final float originalMiddleY = original.top + originalHeight / 2;

        scaledRect.left = originalMiddleX - ( originalWidth / 2 * scaleFactor );
        scaledRect.right =  originalMiddleX + ( originalWidth / 2 * scaleFactor );
        scaledRect.top = originalMiddleY - ( originalHeight / 2 * scaleFactor );
        scaledRect.bottom = originalMiddleY + ( originalHeight / 2 * scaleFactor );

        return scaledRect;
    }

    /**
     * Fill angles are degrees clockwise from twelve o'clock, and the arc sweeps fillEnd minus
     * fillStart; the inner pair also sets the percent shown as text.
     */
    public void setInnerFillEnd(float fillEnd) {
        innerCircle.fillEnd = fillEnd;
        postInvalidate();
    }

    public void setInnerFillStart(float fillStart) {
        innerCircle.fillStart = fillStart;
        postInvalidate();
    }

    public void setOuterFillEnd(float fillEnd) {
        outerCircle.fillEnd = fillEnd;
        postInvalidate();
    }

    public void setOuterFillStart(float fillStart) {
        outerCircle.fillStart = fillStart;
        postInvalidate();
    }

    public void setInnerScale(float scale) {
        innerCircle.scaleFactor = scale;
        postInvalidate();
    }

    public void setOuterScale(float scale) {
        outerCircle.scaleFactor = scale;
        postInvalidate();
    }

    public void setTextScale(float scale) {
        progressText.scaleFactor = scale;
        postInvalidate();
    }

    /**
     * Changes only the stroke; the arc rectangle keeps the inset worked out from the old width
     * until the next size change.
     */
    public void setOuterWidth(float outerWidth) {
        outerCircle.width = outerWidth;
        postInvalidate();
    }

    public void setInnerWidth(float innerWidth) {
        innerCircle.width = innerWidth;
        postInvalidate();
    }

    public void setTextAlpha(float alpha) {
        progressText.alpha = alpha;
        postInvalidate();
    }

    public void setInnerAlpha(float alpha) {
        innerCircle.alpha = alpha;
        postInvalidate();
    }

    public void setOuterAlpha(float alpha) {
        outerCircle.alpha = alpha;
        postInvalidate();
    }

    /**
     * Clamps a 0..1 opacity and maps it to Paint's 0..255 scale: 0.5 gives 128 after rounding, and
     * 1.7 is treated as 1.
     */
    public static int toPaintAlpha(float alpha) {
        if (alpha > 1)
            alpha = 1;
        if (alpha < 0)
            alpha = 0;

        return Math.round(255 * alpha);
    }

    /**
     * The drawing order sets the stacking: the inner arc lies over the outer ring, and the text
     * lies on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        drawCircle(canvas, outerCircle);
        drawCircle(canvas, innerCircle);
        drawText(canvas, progressText);
    }

    /**
     * Lays the formatted percent out centred within maxWidth and centres the block on the middle
     * point. Alpha is set after setColor because setColor also replaces the alpha. The scale
     * factor multiplies the size only at draw time, so scaling needs no new size search. The
     * canvas is moved back afterwards so later draws keep their origin.
     */
    protected void drawText(Canvas canvas, Text text) {
        if(text.isValid) {
            paint.setColor(text.color);
            paint.setAlpha(toPaintAlpha(text.alpha));
            paint.setStyle(Paint.Style.FILL);

            final String formattedText = String.format(text.formatString, getPercentFilled(innerCircle));

            paint.setTextSize(text.size * text.scaleFactor);
            StaticLayout sl = new StaticLayout(formattedText, new TextPaint(paint), (int)text.maxWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);

            // center the laid-out text around the circle's middle
            float textPosX = middleX - sl.getWidth()/2;
            float textPosY = middleY - sl.getHeight()/2;

            canvas.translate(textPosX, textPosY);
            sl.draw(canvas);
            canvas.translate(-textPosX, -textPosY);
        }
    }

    /**
     * Strokes only the curve inside the rectangle scaled by scaleFactor, starting fillStart
     * degrees from twelve o'clock and sweeping clockwise by fillEnd minus fillStart. Style and
     * width are set every time because drawText leaves the shared paint in FILL mode.
     */
    protected void drawCircle(Canvas canvas, Circle circle) {
        if(circle.isValid) {
            RectF original = circle.dimensions;
            scale(original, scaledRect, circle.scaleFactor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.width);
            paint.setColor(circle.color);
            paint.setAlpha(toPaintAlpha(circle.alpha));
            canvas.drawArc(scaledRect, INITIAL_ANGLE + circle.fillStart, circle.fillEnd - circle.fillStart, false, paint);
        }
    }

    /**
     * Per-ring state: colour, stroke width in pixels, visibility, the bounds from
     * calculateCircleDimensions, a draw-time scale, fill angles in degrees and a 0..1 opacity.
     */
    protected class Circle {
        protected int color;
        protected float width;

        protected boolean isValid;

        protected RectF dimensions;

        protected float scaleFactor;

        protected float fillStart;
        protected float fillEnd;

        protected float alpha;
    }

    /**
     * Text state: the margins and the maxWidth and maxHeight box derived from them, colour,
     * visibility, the format filled with the percent, the size with isCustomSize marking an
     * attribute-fixed one, a draw-time scale and a 0..1 opacity.
     */
    protected class Text {
        protected float horizontalMarginsSize;

        protected int leftTextPadding;
        protected float topMarginSize;

        protected float maxWidth;
        protected float maxHeight;

        protected int color;

        protected boolean isValid;

        protected String formatString;

        protected float size;
        protected boolean isCustomSize;

        protected float scaleFactor;

        protected float alpha;
    }
    /**
     * A non-static inner unchecked exception that carries only a message, so creating it needs an
     * enclosing view instance.
     */
    public class IllegalAttributesException extends RuntimeException{
        public IllegalAttributesException(String message) {
            super(message);
        }
    }
}
