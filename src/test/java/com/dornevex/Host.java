package com.dornevex;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornevex.pages.ImageTargetDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run, as Android would do it: the bound download service, the main looper.
 */
public final class Host {

    private Host() {
    }

    /**
     * Creates the download service and hands its binder to bindService.
     */
    public static ImageTargetDownloadService bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        ImageTargetDownloadService service = Robolectric.buildService(ImageTargetDownloadService.class).create().get();
        // Screens that bind to the download service get this binder. The component name must name
        // the same service class they bind to, or they get no binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ImageTargetDownloadService.class), service.onBind(null));
        return service;
    }

    /**
     * Opens the manifest's launcher activity, with what Android does for it: the bound download
     * service and the known videos.
     */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The bound service and the video info must be in place before open, because setup runs
        // the launcher screen's create, start and resume.
        bindDownloadService();
        addVideos();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Creates, starts and resumes the activity the intent names.
     */
    public static Activity open(Intent intent) throws Exception {
        // The intent must name a component, since the class is loaded from that name. setup runs
        // create, start and resume in order.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Moves the main looper's clock in small steps until the condition holds (videos, timers,
     * animations); false after ten seconds.
     */
    public static boolean runUntil(BooleanSupplier condition) {
        // The ten seconds are wall-clock time. idleFor moves only the looper's clock, 50 ms per
        // round, so each round runs every task due in that window.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short sleep gives threads off the main looper a chance to post their work
                // before the next round.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the main looper, without moving its clock, until the condition holds (replies from
     * the server come through it); false after ten seconds.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idle runs only tasks already due. Delayed posts never fire here; use runUntil for
            // those.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Makes the bundled videos known to the media player, each a second long. The screens make
     * their players off the main thread, and the first one made there can deadlock Robolectric's
     * class set-up, so one is made here first.
     */
    public static void addVideos() {
        new MediaPlayer().release();
        Application app = RuntimeEnvironment.getApplication();
        for (int id : new int[]{R.raw.splash, R.raw.discountintro}) {
            // The key must match the URI the player is given exactly, or the shadow has no info
            // for it. MediaInfo(1000, 0) means one second long with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /**
     * Adds the texts of the shown TextViews under the view.
     */
    public static void visibleTexts(View view, List<String> texts) {
        // A hidden group needs no check of its own, because isShown is false for every view under
        // a hidden ancestor. Empty texts are left out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The activity that the given one started last, or null.
     */
    public static Intent startedBy(Activity activity) {
        // Peeking leaves the intent queued, so a later getNextStartedActivity still returns it.
        return shadowOf(activity).peekNextStartedActivity();
    }

    /**
     * Sends the requests whose address matches to a closed port, as a network that fails them
     * would; returns the selector to put back afterwards.
     */
    public static ProxySelector failRequests(Predicate<URI> fails) {
        final ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (fails.test(uri)) {
                    // Matching requests go to an HTTP proxy at loopback port 1. With nothing
                    // listening there, the connection is refused at once instead of timing out.
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
                }
                // Every other address uses the selector that was the default when this one was
                // installed.
                return direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Pass this back to ProxySelector.setDefault afterwards, or matching requests keep failing
        // in later code.
        return direct;
    }
}
