/*
 * Binds CardBackFragment's view fields to views found by id in its inflated layout and wires its
 * two click handlers. reset nulls the fields again. findRequiredView fails with the given
 * description when an id is missing. Clicks pass through DebouncingOnClickListener wrappers before
 * reaching the fragment's package-private handler methods.
 */
package com.dornevex.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dornevex.R;

public class CardBackFragment$$ViewInjector {
  /**
   * target is final so the anonymous click listeners below can call into it.
   */
  public static void inject(ButterKnife.Finder finder, final CardBackFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.layout_loyalty_card_back, "field 'cardBackLayout'");
    target.cardBackLayout = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.iv_loyalty_card_back, "field 'cardBackground'");
    target.cardBackground = (ImageView) view;
    view = finder.findRequiredView(source, R.id.loyalty_barcodeLayout, "field 'barcodeLayout' and method 'onBarcodeClick'");
    target.barcodeLayout = (LinearLayout) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBarcodeClick();
        }
      });
    view = finder.findRequiredView(source, R.id.tv_loyalty_points, "field 'loyaltyPoints'");
    target.loyaltyPoints = (TextView) view;
    view = finder.findRequiredView(source, R.id.iv_loyalty_barcode, "field 'barcode'");
    target.barcode = (ImageView) view;
    view = finder.findRequiredView(source, R.id.tv_loyalty_barcodeText, "field 'barcodeText'");
    target.barcodeText = (TextView) view;
    // The card surface gets only a click handler and no field, so reset has nothing to clear for
    // it.
    view = finder.findRequiredView(source, R.id.layout_loyalty_card_surface, "method 'onCardClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onCardClick();
        }
      });
  }

  /**
   * Clears exactly the six fields that inject assigned.
   */
  public static void reset(CardBackFragment target) {
    target.cardBackLayout = null;
    target.cardBackground = null;
    target.barcodeLayout = null;
    target.loyaltyPoints = null;
    target.barcode = null;
    target.barcodeText = null;
  }
}
