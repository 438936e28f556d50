package com.dornevex;

import android.app.Activity;
import android.content.Intent;

import com.dornevex.stubserver.ShopTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README start: the app from its launcher activity against the stand-in shop server, each
 * screen reached printed with its visible texts. Not part of the default test run.
 */
@RunWith(ShopTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = Host.launch();
        print(screen);
        // The launcher screen starts the next one on its own schedule. runUntil gives up after ten
        // seconds, so the intent read below can be null.
        Host.runUntil(() -> Host.startedBy(screen) != null);
        // startedBy only peeks, so the intent is still queued here and this call takes it.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        if (intent != null) {
            print(Host.open(intent));
        }
        System.out.println("Device logs the server has: " + ShopTestRunner.SERVER.deviceLogs());
    }

    private static void print(Activity screen) {
        List<String> texts = new ArrayList<String>();
        Host.visibleTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen " + screen.getClass().getSimpleName() + ": " + texts);
    }
}
