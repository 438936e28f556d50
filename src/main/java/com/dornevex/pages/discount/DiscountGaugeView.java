/*
 * Extends the circular progress view with a coupon display. After setCoupon and then
 * enterDiscountShowMode, the percent text is replaced by four centred lines: the discount value,
 * the upper-cased title, a validity date and a fixed one-time-use line, with a rule between title
 * and date. Until a coupon is set, every text override falls back to the parent. Both rings are
 * inset by an extra MAX_TIP_LENGTH margin. Line sizes come from the parent's text box, and later
 * resizes rerun them through the overridden findBestTextSize.
 */
package com.dornevex.pages.discount;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.dornevex.R;
import com.dornevex.Util;
import com.dornevex.net.json.replies.Coupon;
import com.dornevex.pages.BaseActivity;
import com.dorririx.android.utils.Conversions;
import com.dorririx.android.utils.HelperTextUtils;
import com.dorririx.android.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DiscountGaugeView extends CircularProgressView {

    private final static String LOG_TAG = "DiscountGauge";
    /**
     * Formats used by getFormatString: a value of 25 gives "25% OFF" or "$25 OFF", while FREE has
     * no placeholder and ignores the value.
     */
    private final static String PERCENT_FORMAT = "%d%% OFF";
    private final static String AMOUNT_FORMAT = "$%d OFF";
    private final static String FREE_FORMAT = "FREE";

    /**
     * Sizes of the four coupon lines, computed in findBestTextSize and multiplied by the text
     * scale at draw time.
     */
    private float firstLineSize;
    private float secondLineSize;
    private float thirdLineSize;
    private float fourthLineSize;

    /**
     * Reused by drawText to receive getTextBounds results, so no Rect is allocated per frame.
     */
    private Rect firstLineBounds = new Rect();
    private Rect thirdLineBounds = new Rect();
    private Rect fourthLineBounds = new Rect();

    /**
     * These sizes are static but written by every instance's init from that instance's display
     * density. The separator height follows each instance's own text area.
     */
    private static int FROM_CIRCLE_SIZE;
    private static int TO_CIRCLE_SIZE;
    private static int MAX_TIP_LENGTH;
    private int SEPARATOR_HEIGHT;

    private Coupon coupon;

    /**
     * Opacity of the sticks, 0..1, from the sticks_alpha attribute; it is separate from the ring
     * and text alphas.
     */
    private float alpha;

    private String couponEnd;

    /**
     * A second Paint, separate from the parent's private one; setTypeface keeps both in step.
     */
    private Paint paint;

    public DiscountGaugeView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public DiscountGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public DiscountGaugeView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Runs after the parent constructor, so the parent's attributes are already read. The paint is
     * built before setTypeface because the override writes to it. The context must be a
     * BaseActivity, or the cast throws ClassCastException.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.DiscountGauge, defStyle, 0);

        alpha = attributes.getFloat(R.styleable.DiscountGauge_sticks_alpha, 1);
        attributes.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);

        MAX_TIP_LENGTH = Math.round(Conversions.dpToPx(getContext(), 32));
        TO_CIRCLE_SIZE = Math.round(Conversions.dpToPx(getContext(), 6));
        FROM_CIRCLE_SIZE = Math.round(Conversions.dpToPx(getContext(), 4));

        setTypeface(((BaseActivity)context).getDefaultTypeface());
    }

    /**
     * Same as the parent, but every side is pulled in a further MAX_TIP_LENGTH: a 200px view with
     * a 16px ring and a 32px margin gets 48..152.
     */
    @Override
    protected void calculateCircleDimensions(Circle circle, int width, int height) {
        final int startLeft = getPaddingLeft();
        final int endRight = width - getPaddingRight();

        final int startTop = getPaddingTop();
        final int endBottom = height - getPaddingBottom();

        final Circle leader =  ( outerCircle.isValid ? outerCircle : innerCircle );

        final float padding = leader.width;

        circle.dimensions = new RectF(startLeft + padding + MAX_TIP_LENGTH,
                startTop + padding + MAX_TIP_LENGTH,
                endRight - padding - MAX_TIP_LENGTH, endBottom - padding - MAX_TIP_LENGTH);
    }

    @Override
    protected void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        super.setTypeface(typeface);
    }

    public void setSticksAlpha(float alpha) {
        this.alpha = alpha;
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setStrokeWidth(1);

        final Circle tipsRegion =  ( outerCircle.isValid ? outerCircle : innerCircle );

        final float topY = tipsRegion.dimensions.top;

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);

        paint.setAlpha(toPaintAlpha(alpha));

        paint.setStyle(Paint.Style.FILL);

        final float progressAngle = innerCircle.fillEnd - innerCircle.fillStart;


        // save and restore bracket the rotation about the centre by the inner sweep, so the rings
        // and text drawn later by super.onDraw are not rotated.
        canvas.save();

        canvas.rotate(progressAngle, middleX, middleY);

        paint.setColor(Color.WHITE);

        paint.setAlpha(toPaintAlpha(alpha));


        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(getResources().getColor(R.color.to_stick_circle));

        paint.setAlpha(toPaintAlpha(alpha));

        paint.setStyle(Paint.Style.FILL);

        canvas.restore();

        super.onDraw(canvas);
    }

    /**
     * With a coupon, sizes each line in its own band. Each band is four fifths of the text box
     * wide, and heightMod is split 11/15 for the value, 3/15 for the title on up to two lines, and
     * 1/15 each for the date and footer. The value line is sized against the fixed sample "100%
     * OFF". For maxHeight 144, heightMod is 108 and the separator gap is 18.
     */
    @Override
    protected void findBestTextSize() {
        if(coupon == null) {
            super.findBestTextSize();
        } else {
            firstLineSize = HelperTextUtils.findLargestTextSize(paint, "100% OFF", widthMod(progressText), 11f * heightMod(progressText) / 15f, DEFAULT_MAX_FONT_SIZE_SEARCH);
            secondLineSize = HelperTextUtils.findLargestMultilineTextSize(paint, coupon.getTitle().toUpperCase(), widthMod(progressText), 3f * heightMod(progressText) / 15f, DEFAULT_MAX_FONT_SIZE_SEARCH, Layout.Alignment.ALIGN_NORMAL, 2);
            thirdLineSize = HelperTextUtils.findLargestTextSize(paint, couponEnd, widthMod(progressText), 1f * heightMod(progressText) / 15f, DEFAULT_MAX_FONT_SIZE_SEARCH);
            fourthLineSize = HelperTextUtils.findLargestTextSize(paint, "One Time Use Only", widthMod(progressText), 1f * heightMod(progressText) / 15f, DEFAULT_MAX_FONT_SIZE_SEARCH);
            SEPARATOR_HEIGHT = (int)((progressText.maxHeight - heightMod(progressText))/2);
        }
    }

    /**
     * Stores the coupon and builds the validity text from its end date in a 12-hour month.day.year
     * pattern. Any failure, including a missing date or a null coupon, is logged and the current
     * date is used instead. Nothing is resized or redrawn here.
     */
    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
        try {
            this.couponEnd = "VALID " + new SimpleDateFormat ("MM.dd.yy hh:mm aa").format(Util.parseRFC3339Date(coupon.getEndDate()));
        } catch (Exception ex) {
            Logger.error(LOG_TAG,"Error parsing coupon end date or it doesn't exist");
            this.couponEnd = "VALID " + new SimpleDateFormat ("MM.dd.yy hh:mm aa").format(new Date());
        }
    }

    /**
     * Must follow setCoupon; recomputes the coupon line sizes and posts a redraw.
     */
    public void enterDiscountShowMode() {
        if (coupon == null) {
            throw new IllegalStateException("Must set coupon first");
        }

        findBestTextSize();
        postInvalidate();
    }

    /**
     * Three quarters of the text box height, used as the height budget for all four lines.
     */
    private float heightMod(Text progressText) {
        return 3f * progressText.maxHeight / 4f;
    }

    /**
     * Four fifths of the text box width.
     */
    private float widthMod(Text progressText) {
        return 4f * progressText.maxWidth / 5f;
    }

    /**
     * Maps the coupon's valueType to a format; a null coupon, a null type or any unknown type is
     * logged and falls back to the percent format.
     */
    private String getFormatString() {
        if(coupon == null) {
            Logger.error(LOG_TAG, "coupon is null");
            return PERCENT_FORMAT;
        }

        if(coupon.getValueType() == null) {
            Logger.error(LOG_TAG, "coupon valueType is null");
            return PERCENT_FORMAT;
        } else if(coupon.getValueType().equals("PERCENT_OFF")) {
            return PERCENT_FORMAT;
        } else if(coupon.getValueType().equals("AMOUNT_OFF")) {
            return AMOUNT_FORMAT;
        } else if(coupon.getValueType().equals("FREE_ITEM")) {
            return FREE_FORMAT;
        } else {
            Logger.error(LOG_TAG, "Unknown valueType: " + coupon.getValueType());
            return PERCENT_FORMAT;
        }
    }

    /**
     * Lays the four lines out around middleY. Each line is measured first at its own size, and the
     * size is set again before each draw because measuring ends on the fourth size. The block is
     * half of each of the first three heights (integer halves), starting half a separator higher.
     * For example, middleY 100, heights 40, 30 and 10 and separator 18 put the value baseline at
     * 91, the title bottom at 145, the rule at 154, the date baseline at 173 and, with a 10px
     * footer, the footer at 186.
     */
    @Override
    public void drawText(Canvas canvas, Text text) {
        if(coupon == null) {
            super.drawText(canvas, text);
        } else {
            paint.setColor(text.color);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);

            //first line
            final String firstLine = String.format(getFormatString(), coupon.getValue());
            paint.setTextSize(firstLineSize * text.scaleFactor);
            paint.getTextBounds(firstLine, 0, firstLine.length(), firstLineBounds);

            //second line
            final String secondLine = coupon.getTitle().toUpperCase();
            paint.setTextSize(secondLineSize * text.scaleFactor);
            TextPaint textPaint = new TextPaint(paint);
            // The layout's paint is copied before the shared alpha is set below, so it needs its
            // own alpha.
            textPaint.setAlpha(toPaintAlpha(text.alpha));
            StaticLayout sl = new StaticLayout(secondLine, textPaint, (int)widthMod(progressText), Layout.Alignment.ALIGN_CENTER, 1, 0, false);

            //third line
            final String thirdLine = couponEnd;
            paint.setTextSize(thirdLineSize * text.scaleFactor);
            paint.getTextBounds(thirdLine, 0, thirdLine.length(), thirdLineBounds);

            //fourth line
            final String fourthLine = "One Time Use Only";
            paint.setTextSize(fourthLineSize * text.scaleFactor);
            paint.getTextBounds(fourthLine, 0, fourthLine.length(), fourthLineBounds);

            //put all the text together
            final float allTextHeight = (float)(firstLineBounds.height()/2 + sl.getHeight()/2 + thirdLineBounds.height()/2);
            final float allTextTopY =  middleY - allTextHeight - SEPARATOR_HEIGHT/2;

            // Subtracting bounds.left corrects for the glyph's side bearing, so the ink is centred
            // and not the draw origin.
            final float firstLineX = middleX-firstLineBounds.width()/2-firstLineBounds.left;
            final float firstLineY = allTextTopY+firstLineBounds.height();

            final float secondLineX = middleX - sl.getWidth()/2;
            final float secondLineY = firstLineY + sl.getHeight() + 24;

            final float thirdLineX = middleX-thirdLineBounds.width()/2-thirdLineBounds.left;
            final float thirdLineY =  secondLineY + thirdLineBounds.height() + SEPARATOR_HEIGHT;

            final float fourthLineX = middleX-fourthLineBounds.width()/2-fourthLineBounds.left;
            final float fourthLineY =  thirdLineY + fourthLineBounds.height() + 3;

            // The rule spans the widest of the value, title and date.
            final float lineWidth = Math.max(firstLineBounds.width(), Math.max(sl.getWidth(),thirdLineBounds.width()));
            final float lineX = middleX - lineWidth/2f;
            final float lineY = secondLineY + SEPARATOR_HEIGHT/2;


            // Set after setColor, which also resets alpha; this alpha covers the value, rule, date
            // and footer.
            paint.setAlpha(toPaintAlpha(text.alpha));

            paint.setTextSize(firstLineSize * text.scaleFactor);
            canvas.drawText(firstLine, firstLineX,firstLineY, paint);

            // StaticLayout draws from its top, so the canvas moves to secondLineY minus the layout
            // height and moves back after drawing.
            canvas.translate(secondLineX,secondLineY-sl.getHeight());
            sl.draw(canvas);
            canvas.translate(-secondLineX,-secondLineY+sl.getHeight());

            paint.setStrokeWidth(1);
            canvas.drawLine(lineX, lineY, lineX + lineWidth, lineY, paint);

            paint.setTextSize(thirdLineSize * text.scaleFactor);
            canvas.drawText(thirdLine,thirdLineX,thirdLineY, paint);

            paint.setTextSize(fourthLineSize * text.scaleFactor);
            canvas.drawText(fourthLine,fourthLineX,fourthLineY, paint);
        }
    }
}
