/*
 * Declares two no-argument callbacks, onError and onNull, for implementers to provide.
 */
package com.dorririx.android.utils;

public interface VolleyErrorCallback {
    void onError();
    void onNull();
}
