package com.dornevex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.dornevex.pages.SplashActivity;
import com.dornevex.stubserver.ShopTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(ShopTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherActivityOpensWithItsLayoutAndTheCustomActionBar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Host.bindDownloadService();
        Host.addVideos();

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue(activity instanceof SplashActivity);
        assertNotNull(activity.findViewById(R.id.splash_surface));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actnbr_close).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.actnbr_scan).getVisibility());
    }
}
