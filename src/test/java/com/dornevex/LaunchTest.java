/*
 * Checks that the activity opened through Host.launch is SplashActivity. It has its splash surface
 * view in place, and its custom action bar shows the close button while the scan button is gone.
 */
package com.dornevex;

import android.app.Activity;
import android.view.View;

import com.dornevex.pages.SplashActivity;
import com.dornevex.stubserver.ShopTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(ShopTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherActivityOpensWithItsLayoutAndTheCustomActionBar() throws Exception {
        Activity activity = Host.launch();

        assertTrue(activity instanceof SplashActivity);
        assertNotNull(activity.findViewById(R.id.splash_surface));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actnbr_close).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.actnbr_scan).getVisibility());
    }
}
