/*
 * Binds the card's frame layout onto the activity and makes a tap anywhere on it call cardClicked;
 * reset clears the field.
 */
package com.dornevex.pages;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.dornevex.R;

public class LoyaltyCardActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.dornevex.pages.LoyaltyCardActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.layout_loyalty_card, "field 'loyaltyCardLayout' and method 'cardClicked'");
    target.loyaltyCardLayout = (FrameLayout) view;
    // The debouncing listener drops rapid repeat taps, so one tap flips the card once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.cardClicked();
      }
    });
  }

  public static void reset(com.dornevex.pages.LoyaltyCardActivity target) {
    target.loyaltyCardLayout = null;
  }
}
