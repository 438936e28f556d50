package com.dornevex.views;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dornevex.Century21Application;
import com.dornevex.R;
import com.dorririx.android.utils.HelperTextUtils;

/**
 * Card Front Fragment for the Loyalty Card Screen
 *
 */
public class CardFrontFragment extends Fragment {

    @InjectView(R.id.iv_loyalty_card_front) ImageView frontCard;
    @InjectView(R.id.tv_loyalty_tap)        TextView tapText;

    private String tier;

    public void setTier(final String tier) {
        this.tier = tier;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.card_front, container, false);
        ButterKnife.inject(this, view);

        // Without a tier set through setTier, the tier of the stored loyalty card is used, when
        // there is one.
        if(tier != null){
            tier = tier.toLowerCase();
        }else if(Century21Application.getInstance().getLoyaltyCard() != null){
            tier = Century21Application.getInstance().getLoyaltyCard().tier.toLowerCase();
        }

        // With no card the tier is null and the silver card is shown. A tier that matches none of
        // the strings leaves the image from the layout unchanged.
        if(tier == null){
            frontCard.setImageDrawable(getResources().getDrawable(R.drawable.img_card_silver));
        }
        else if(tier.equals(getString(R.string.loyalty_tier_red))) {
            frontCard.setImageDrawable(getResources().getDrawable(R.drawable.img_card_red));
        } else if (tier.equals(getString(R.string.loyalty_tier_black))) {
            frontCard.setImageDrawable(getResources().getDrawable(R.drawable.img_card_black));
        } else if (tier.equals(getString(R.string.loyalty_tier_silver))) {
            frontCard.setImageDrawable(getResources().getDrawable(R.drawable.img_card_silver));
        }
        
        if (!Century21Application.getInstance().isFirstTimeExpired()){
            tapText.setTypeface(HelperTextUtils.getTypeface(getActivity(), "Monotype-TwCenMTStd-MediumCond.otf"));

            // View.setRotation needs API 11. Older versions rotate the text with a filled-after
            // animation instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                final RotateAnimation animation = new RotateAnimation(0, 90);
                animation.setDuration(100L);
                animation.setFillAfter(true);
                tapText.startAnimation(animation);
            } else {
                tapText.setRotation(90);
            }
        }else{
            tapText.setVisibility(View.GONE);
        }

        return view;
    }

}
