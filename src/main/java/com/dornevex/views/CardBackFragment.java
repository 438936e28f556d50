/*
 * Shows the back of the loyalty card: the points balance, the card number grouped in threes, and a
 * barcode built from that number plus two check characters. setConstants must be called before the
 * view is created, because onCreateView reads the loyalty card at once. Views are bound through
 * ButterKnife. Taps on the card surface or the barcode both ask the host LoyaltyCardActivity to
 * flip the card. The barcode is drawn only once its layout has a measured size, with a pre-draw
 * listener retrying when it does not yet.
 */
package com.dornevex.views;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dornevex.R;
import com.dornevex.Util;
import com.dornevex.net.json.replies.Coupon;
import com.dornevex.net.json.replies.LoyaltyCard;
import com.dornevex.pages.LoyaltyCardActivity;
import com.google.zxing.WriterException;

/**
 * Card Back Fragment for the Loyalty Card Screen
 *
 */
public class CardBackFragment extends Fragment {

    /**
     * Fields are package-private so the generated injector can assign them.
     */
    @InjectView(R.id.layout_loyalty_card_back)  RelativeLayout cardBackLayout;
    @InjectView(R.id.iv_loyalty_card_back)      ImageView cardBackground;
    @InjectView(R.id.loyalty_barcodeLayout)     LinearLayout barcodeLayout;
    @InjectView(R.id.tv_loyalty_points)         TextView loyaltyPoints;
    @InjectView(R.id.iv_loyalty_barcode)        ImageView barcode;
    @InjectView(R.id.tv_loyalty_barcodeText)    TextView barcodeText;

    private Coupon coupon;
    private LoyaltyCard loyaltyCard;
    /**
     * The landscape size is computed once from the card background and reused on every later call.
     */
    private int barcodeLayoutLandscapeWidth;
    private int barcodeLayoutLandscapeHeight;
    private int barcodeLayoutPortraitWidth;
    private int barcodeLayoutPortraitHeight;

    public void setConstants(final LoyaltyCard loyaltyCard, final Coupon coupon) {
        this.loyaltyCard = loyaltyCard;
        this.coupon = coupon;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.card_back, container, false);
        ButterKnife.inject(this, view);

        loyaltyPoints.setTextSize(20.0F);
        // earnedPoints is formatted into the string resource's placeholder.
        loyaltyPoints.setText(String.format(getString(R.string.loyalty_availablepoints), loyaltyCard.earnedPoints));

        showBarcode();

        return view;
    }

    /**
     * The cast requires the host to be a LoyaltyCardActivity; any other host throws
     * ClassCastException.
     */
    @OnClick(R.id.layout_loyalty_card_surface)
    void onCardClick() {
        ((LoyaltyCardActivity) getActivity()).flipCard();
    }

    @OnClick(R.id.loyalty_barcodeLayout)
    void onBarcodeClick() {
        ((LoyaltyCardActivity) getActivity()).flipCard();
    }

    private void showBarcode() {
        // Both sizes being zero means the layout has not been measured yet.
        if (barcodeLayout.getMeasuredHeight() == 0 && barcodeLayout.getMeasuredWidth() == 0) {
            barcodeLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                boolean done = false;

                @Override
                public boolean onPreDraw() { // Retries once the layout has been measured
                    final ViewTreeObserver obs = barcodeLayout.getViewTreeObserver();
                    if (obs.isAlive()) {
                        obs.removeOnPreDrawListener(this);
                    }
                    // done limits the retry to one call. Returning false cancels the current
                    // frame, so the next one draws with the barcode.
                    if (!done) {
                        showBarcode();
                        done = true;
                        return false;
                    }
                    return true;
                }
            });
        } else {
            String barcodeRaw = loyaltyCard.loyaltyCard;
            StringBuilder stringBuilder = new StringBuilder(barcodeRaw);
            // Spaces are inserted from the end in steps of three. "1234567890" becomes "1 234 567
            // 890" (inserts at 7, 4, 1); a number of three digits or fewer gets no space.
            int i = stringBuilder.length() - 3;
            while (i > 0) {
                stringBuilder.insert(i, " ");
                i = i - 3;
            }
            barcodeRaw = stringBuilder.toString();
            barcodeText.setText(barcodeRaw);
            barcodeText.setTextSize(20.0F);

            // The second check character is computed over the number with the first already
            // appended, so the order matters.
            char checkSumC = Util.generateCheckSumC(loyaltyCard.loyaltyCard);
            barcodeRaw = loyaltyCard.loyaltyCard + checkSumC;
            char checkSumK = Util.generateCheckSumK(barcodeRaw);
            barcodeRaw += checkSumK;

            // The asterisks wrap the number and its check characters before encoding.
            String code = "*" + barcodeRaw + "*";
            try {
                Bitmap barcodeBitmap = Util.encodeAsBitmap(code);

                if (barcodeLayoutLandscapeWidth == 0 && barcodeLayoutLandscapeHeight == 0) {
                    // Width and height are swapped because the barcode is shown rotated by 90
                    // degrees. A 600 by 400 background gives a 372 by 276 bitmap.
                    barcodeLayoutLandscapeWidth = (int) (cardBackground.getHeight() * 0.93);
                    barcodeLayoutLandscapeHeight = (int) (cardBackground.getWidth() * 0.46);
                }

                // Scaling without filtering keeps the bar edges hard instead of blending them.
                barcodeBitmap = Bitmap.createScaledBitmap(barcodeBitmap, barcodeLayoutLandscapeWidth, barcodeLayoutLandscapeHeight, false);
                barcode.setImageBitmap(barcodeBitmap);

                // A zero-length rotation by 90 degrees about the centre, kept after it ends by
                // fillAfter, leaves the layout turned. The repeat count is 0, the value of
                // Animation.ABSOLUTE, and setAnimation only schedules it for the next draw.
                final Animation anim = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setDuration(0);
                anim.setRepeatCount(Animation.ABSOLUTE);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setFillAfter(true);
                barcodeLayout.setAnimation(anim);
            } catch (WriterException e) {
                e.printStackTrace();
            }

        }
    }
}
