package com.dorririx.android.activities;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the library's activities; the trackable fragments reach their host through it.
 */
public class BaseActivity<T> extends FragmentActivity {
}
