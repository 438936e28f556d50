// Stand-in for appcompat-v7's ActionBarActivity: a support-v4 FragmentActivity whose support
// action bar wraps the framework action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    /**
     * Wraps the framework action bar; null when the window has none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar frameworkActionBar = getActionBar();
        if (frameworkActionBar == null) {
            supportActionBar = null;
            return null;
        }
        if (supportActionBar == null || supportActionBar.getFrameworkActionBar() != frameworkActionBar) {
            supportActionBar = new ActionBar(frameworkActionBar);
        }
        return supportActionBar;
    }
}
