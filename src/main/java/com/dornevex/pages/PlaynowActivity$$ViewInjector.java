/*
 * Binds the yes and no buttons onto the activity and routes their taps to goToPreScan and
 * noThanks; reset clears both fields.
 */
package com.dornevex.pages;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.dornevex.R;

public class PlaynowActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.dornevex.pages.PlaynowActivity target, Object source) {
    View view;
    // The description names both the field and the method, and appears in the error
    // findRequiredView raises when the yes button is missing from the layout.
    view = finder.findRequiredView(source, R.id.playnow_btn_yes, "field 'playnowButton' and method 'goToPreScan'");
    target.playnowButton = (Button) view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.goToPreScan();
      }
    });
    // The same binding applies to the no button, which gets its own debouncing listener.
    view = finder.findRequiredView(source, R.id.playnow_btn_no, "field 'nothanksButton' and method 'noThanks'");
    target.nothanksButton = (Button) view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.noThanks();
      }
    });
  }

  public static void reset(com.dornevex.pages.PlaynowActivity target) {
    target.playnowButton = null;
    target.nothanksButton = null;
  }
}
