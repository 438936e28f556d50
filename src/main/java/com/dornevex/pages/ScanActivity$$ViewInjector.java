/*
 * Binds ScanActivity's views for ButterKnife: inject looks up the scan image layout and stores it
 * in the activity's field, then gives the two action bar buttons debounced click listeners that
 * call scanClicked and cardClicked. reset only clears the stored layout field.
 */
package com.dornevex.pages;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.dornevex.R;

public class ScanActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ScanActivity target, Object source) {
    View view;
    // Each lookup is required, so a layout without one of these ids makes the lookup fail, and the
    // quoted text names the field or method involved.
    view = finder.findRequiredView(source, R.id.layout_scan_image, "field 'scanBagImageLayout'");
    target.scanBagImageLayout = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.actnbr_scan, "method 'scanClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.scanClicked();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.actnbr_card, "method 'cardClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.cardClicked();
        }
      }
    );
  }

  public static void reset(ScanActivity target) {
    target.scanBagImageLayout = null;
  }
}
