/*
 * Shows the user's loyalty card, which flips between a front showing the tier and a back built
 * from the card and any coupon. The card comes from the application's stored state, and the
 * coupon, if any, from a JSON extra set by the login screen. A scan button appears only while no
 * scan-expired marker is stored. It leads to the discount screen for a carried-over coupon, or to
 * the instructions screen otherwise. onResume puts a fresh front in place and clears showingBack,
 * so the flag matches the shown fragment before flipCard toggles it.
 */
package com.dornevex.pages;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dornevex.Century21Application;
import com.dornevex.R;
import com.dornevex.net.json.replies.Coupon;
import com.dornevex.net.json.replies.LoyaltyCard;
import com.dornevex.pages.discount.DiscountActivity;
import com.dornevex.views.CardBackFragment;
import com.dornevex.views.CardFrontFragment;
import com.google.gson.Gson;

public class LoyaltyCardActivity extends BaseActivity {

    public static final String CURRENT_COUPON = "currentCoupon";
    private static final int EXTRA_TRANSLATE = 30;

    /**
     * True while the back fragment fills the card container; flipCard reads it to choose the next
     * side.
     */
    private boolean showingBack = false;
    private Century21Application app;
    private LoyaltyCard loyaltyCard;
    /**
     * Stays null when the screen opens without the coupon extra, for example from the play-now
     * screen.
     */
    private Coupon currentCoupon;

    @InjectView(R.id.layout_loyalty_card) FrameLayout loyaltyCardLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty);
        // Keeps the display on while the card is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.inject(this);

        app = Century21Application.getInstance();
        loyaltyCard = app.getLoyaltyCard();

        // A coupon was passed if they're logging in with a coupon
        Bundle extras = getIntent().getExtras();
        // Both checks are needed: the play-now screen and the no-coupon login path start this
        // screen with no extras at all.
        if (extras != null && extras.getString(CURRENT_COUPON) != null){
            currentCoupon = new Gson().fromJson(extras.getString(CURRENT_COUPON), Coupon.class);
        }

        getActionbarTitleImage().setVisibility(View.VISIBLE);
        // The login screen sets this marker when the user had requested offers but holds no
        // current coupon; then the scan and card buttons stay hidden.
        if (Century21Application.getInstance().getScanExpired() == null){
            getActionbarScan().setVisibility(View.VISIBLE);
            getActionbarCard().setVisibility(View.VISIBLE);

            getActionbarScan().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (currentCoupon != null) {
                        Intent i = new Intent(LoyaltyCardActivity.this, DiscountActivity.class);
                        i.putExtra(DiscountActivity.ARGS_COUPON, new Gson().toJson(currentCoupon));
                        i.putExtra(DiscountActivity.ARGS_IS_PREV_COUPON, true);
                        startActivity(i);
                        finish();
                    } else {
                        Intent i = new Intent(LoyaltyCardActivity.this, InstructionsActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
            });
        }

        // Runs only on a fresh start; after recreation the fragment manager restores the earlier
        // card fragment, and onResume then replaces it with a new front anyway.
        if (savedInstanceState == null) {
            CardFrontFragment cardFront = new CardFrontFragment();
            if (loyaltyCard != null) {
                cardFront.setTier(loyaltyCard.tier);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_loyalty_card, cardFront)
                    .commit();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pausing finishes the screen, so it is not resumed again once it loses focus.
        finish();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reset here because the replace below always shows the front.
        showingBack = false;
        
        CardFrontFragment cardFront = new CardFrontFragment();
        if (loyaltyCard != null){
            cardFront.setTier(loyaltyCard.tier);
        }else{
            // A card saved after onCreate is picked up here and kept for flipCard.
            loyaltyCard = app.getLoyaltyCard();
            // With no stored card either, the front is shown without a tier, as onCreate does.
            if (loyaltyCard != null) {
                cardFront.setTier(loyaltyCard.tier);
            }
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_loyalty_card, cardFront)
                .commit();
    }

    @Override
    public void onBackPressed(){
        // Back button is disabled on this screen
        return;
    }

    @OnClick(R.id.layout_loyalty_card)
    void cardClicked(){
        flipCard();
    }

    public void flipCard() {
        // Without a card there is no back (points and card number) to flip to.
        if (loyaltyCard == null) {
            return;
        }

        // saveFirstTimeCardExpire is called on every flip to the back.
        if (!showingBack) {
            showingBack = true;
            Century21Application.getInstance().saveFirstTimeCardExpire();
            // Devices below Honeycomb get a plain fade and later ones get the card-flip
            // animations; both branches build the same fragment.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                CardBackFragment cardBack = new CardBackFragment();
                cardBack.setConstants(loyaltyCard, currentCoupon);
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                        .replace(R.id.layout_loyalty_card, cardBack)
                        .commit();
            }else{
                CardBackFragment cardBack = new CardBackFragment();
                cardBack.setConstants(loyaltyCard, currentCoupon);
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.cardflip_in, R.anim.cardflip_out)
                        .replace(R.id.layout_loyalty_card, cardBack)
                        .commit();
            }
        } else {
            // The front is rebuilt with the card's tier; the null check at the top ensures
            // loyaltyCard is set here.
            showingBack = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                CardFrontFragment cardFront = new CardFrontFragment();
                cardFront.setTier(loyaltyCard.tier);
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                        .replace(R.id.layout_loyalty_card, cardFront)
                        .commit();
            }else{
                CardFrontFragment cardFront = new CardFrontFragment();
                cardFront.setTier(loyaltyCard.tier);
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.cardflip_in, R.anim.cardflip_out)
                        .replace(R.id.layout_loyalty_card, cardFront)
                        .commit();
            }
        }
    }
}
