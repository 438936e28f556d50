/*
 * Binds the login screen's two text inputs onto the activity's fields and wires the submit button
 * to its submitLogin method; reset clears only the two field references.
 */
package com.dornevex.pages;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.dornevex.R;

public class LoginActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.dornevex.pages.LoginActivity target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the ID is not in the inflated
    // layout, so inject must run after setContentView.
    view = finder.findRequiredView(source, R.id.login_email, "field 'emailAddressInput'");
    target.emailAddressInput = (EditText) view;
    view = finder.findRequiredView(source, R.id.login_postal, "field 'zipcodeInput'");
    target.zipcodeInput = (EditText) view;
    view = finder.findRequiredView(source, R.id.login_submit, "method 'submitLogin'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.submitLogin();
      }
    });
  }

  public static void reset(com.dornevex.pages.LoginActivity target) {
    target.emailAddressInput = null;
    target.zipcodeInput = null;
  }
}
