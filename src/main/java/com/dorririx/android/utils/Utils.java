package com.dorririx.android.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * View helpers shared by the screens.
 */
public class Utils {

    /**
     * Sets the typeface on the given view and on every TextView below it; buttons and edit texts
     * are TextViews too. A null view or typeface does nothing.
     */
    public static void doFonts(View view, Typeface typeface) {
        // Nothing is set when either argument is null, and the walk stops without error.
        if (view == null || typeface == null) {
            return;
        }
        // A TextView ends the walk at that view. A ViewGroup passes the typeface to each child in
        // turn, so layouts nested at any depth are reached.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                doFonts(group.getChildAt(i), typeface);
            }
        }
    }
}
