/*
 * Wires the startup screen's two buttons by resource ID. Each required view gets a debouncing
 * click listener that calls the matching package-private method on the target: sign-in calls
 * signinPressed, sign-up calls signupPressed. reset leaves the listeners in place.
 */
package com.dornevex.pages;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dornevex.R;

/**
 * A ButterKnife injector for {@link com.dornevex.pages.StartupActivity}
 */
public class StartupActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final StartupActivity target, Object source) {
    View view;
    // findRequiredView fails when the ID is absent from the layout; the quoted method name
    // identifies the binding in that failure.
    view = finder.findRequiredView(source, R.id.btn_startup_signin, "method 'signinPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.signinPressed();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_startup_signup, "method 'signupPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.signupPressed();
      }
    });
  }

  public static void reset(StartupActivity target) {
  }
}
