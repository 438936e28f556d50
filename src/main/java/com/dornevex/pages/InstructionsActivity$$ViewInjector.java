/*
 * Finds each view in source, wraps its click in ButterKnife's debouncing listener and forwards the
 * click to the matching InstructionsActivity method, ignoring the clicked view.
 */
package com.dornevex.pages;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dornevex.R;

/**
 * Binds the three click handlers of InstructionsActivity; findRequiredView fails if any view is
 * missing.
 */
public class InstructionsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InstructionsActivity target, Object source) {
    View view;
    // The third argument names the binding in the error raised when the view is missing.
    view = finder.findRequiredView(source, R.id.instruction_bag, "method 'bagClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.bagClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.actnbr_scan, "method 'scanClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.scanClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.actnbr_card, "method 'cardClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.cardClicked();
        }
      });
  }

  /**
   * Nothing to undo, since inject assigns no fields of the target.
   */
  public static void reset(InstructionsActivity target) {
  }
}
