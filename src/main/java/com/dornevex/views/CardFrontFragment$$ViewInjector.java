/*
 * Binds CardFrontFragment's card image and tap-hint text fields to their views by id, failing with
 * the given description when one is missing; reset clears both fields.
 */
package com.dornevex.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dornevex.R;

public class CardFrontFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, CardFrontFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.iv_loyalty_card_front, "field 'frontCard'");
    target.frontCard = (ImageView) view;
    view = finder.findRequiredView(source, R.id.tv_loyalty_tap, "field 'tapText'");
    target.tapText = (TextView) view;
  }

  public static void reset(CardFrontFragment target) {
    target.frontCard = null;
    target.tapText = null;
  }
}
