// Stand-in for appcompat-v7's ActionBar: hands each call on to the framework android.app.ActionBar.
package android.support.v7.app;

import android.view.View;

public class ActionBar {

    private final android.app.ActionBar frameworkActionBar;

    ActionBar(android.app.ActionBar frameworkActionBar) {
        this.frameworkActionBar = frameworkActionBar;
    }

    android.app.ActionBar getFrameworkActionBar() {
        return frameworkActionBar;
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        frameworkActionBar.setDisplayShowCustomEnabled(showCustom);
    }

    /**
     * Passes the params straight on, since this stub's LayoutParams subclasses the framework's;
     * appcompat's own ActionBar.LayoutParams extends ViewGroup.MarginLayoutParams instead.
     */
    public void setCustomView(View view, LayoutParams layoutParams) {
        frameworkActionBar.setCustomView(view, layoutParams);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        frameworkActionBar.setHomeButtonEnabled(enabled);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        frameworkActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        frameworkActionBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        frameworkActionBar.setDisplayShowTitleEnabled(showTitle);
    }

    /**
     * The framework action bar's layout params; MATCH_PARENT and WRAP_CONTENT are inherited.
     */
    public static class LayoutParams extends android.app.ActionBar.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
