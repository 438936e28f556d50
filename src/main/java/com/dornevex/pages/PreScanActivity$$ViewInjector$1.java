package com.dornevex.pages;

/**
 * Debounced click listener that forwards a tap to the bag handler of the held screen.
 */
final class PreScanActivity$$ViewInjector$1 extends butterknife.internal.DebouncingOnClickListener {
  PreScanActivity$$ViewInjector$1(com.dornevex.pages.InstructionsActivity activity) {
    super();
    target = activity;
  }

  final com.dornevex.pages.InstructionsActivity target;

  @Override public void doClick(android.view.View p0) {
    target.bagClicked();
  }
}
