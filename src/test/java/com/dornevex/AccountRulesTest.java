/*
 * Robolectric tests of the rules the account screens apply: how the splash and sign-in route on
 * each reply code, the no-network dialog, sign-up field checks and their markers, preselecting the
 * nearest store, a taken e-mail, a retried sign-up, the form's dialogs and back confirmation, and
 * Volley dispatchers stopping with their screen. They reuse AccountJobsTest's static helpers and
 * its shared ShopServer, seeding accounts and the keychain file directly. expired() moves the
 * server clock ahead to age coupons and always moves it back, so later tests see the normal time.
 */
package com.dornevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Spinner;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.dornevex.pages.LoyaltyCardActivity;
import com.dornevex.pages.PlaynowActivity;
import com.dornevex.pages.SignUpActivity;
import com.dornevex.pages.StartupActivity;
import com.dornevex.stubserver.ShopServer;
import com.dornevex.stubserver.ShopTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ProxySelector;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static com.dornevex.AccountJobsTest.click;
import static com.dornevex.AccountJobsTest.coupon;
import static com.dornevex.AccountJobsTest.dialog;
import static com.dornevex.AccountJobsTest.dialogMessage;
import static com.dornevex.AccountJobsTest.email;
import static com.dornevex.AccountJobsTest.fill;
import static com.dornevex.AccountJobsTest.keyChain;
import static com.dornevex.AccountJobsTest.keyChainFile;
import static com.dornevex.AccountJobsTest.next;
import static com.dornevex.AccountJobsTest.signIn;
import static com.dornevex.AccountJobsTest.signUpForm;
import static com.dornevex.AccountJobsTest.untilStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules and error paths the account jobs rest on: auto-login and sign-in reply codes, no
 * network, the sign-up form checks, the nearest store, an existing user, leaving the form.
 */
@RunWith(ShopTestRunner.class)
public class AccountRulesTest {

    /**
     * Shared with every test class in the run, so counts are read as deltas and e-mails are
     * random.
     */
    private static final ShopServer SERVER = ShopTestRunner.SERVER;

    @Test
    public void autoLoginFromTheKeyChainFollowsTheReplyCode() throws Exception {
        ShopServer.Account a = SERVER.addAccount(email(), "M5V 1A1", "red");
        // A keychain holding a valid token, e-mail and postal code makes the splash log in by
        // itself without any form.
        Files.write(keyChainFile().toPath(), Arrays.asList(a.token, a.email, a.postalCode));
        // 200: play now
        assertTrue(next(Host.launch()) instanceof PlaynowActivity);
        // 1002 with a current coupon: the loyalty card, the coupon passed on
        coupon(a.token);
        // Only the intent is taken here; the card screen itself is never opened.
        Intent card = untilStarted(Host.launch());
        assertEquals(LoyaltyCardActivity.class.getName(), card.getComponent().getClassName());
        // The extra is a string that must contain the coupon's barcode; its exact format is not
        // pinned.
        assertTrue(card.getStringExtra("currentCoupon").contains(a.currentCoupon().barCode));
        // With a current coupon the scan-expired marker stays unset.
        assertNull(Century21Application.getInstance().getScanExpired());
        // 1002 once the coupon has expired: the loyalty card and the scan-expired marker
        card = expired(() -> untilStarted(Host.launch()));
        assertEquals(LoyaltyCardActivity.class.getName(), card.getComponent().getClassName());
        assertNull(card.getStringExtra("currentCoupon"));
        assertEquals(a.token, Century21Application.getInstance().getScanExpired());
        // 401: logged out, then the startup screen
        Files.write(keyChainFile().toPath(), Arrays.asList("0" + a.token, a.email, a.postalCode));
        assertTrue(next(Host.launch()) instanceof StartupActivity);
        Century21Application app = Century21Application.getInstance();
        assertNull(app.getAccessToken());
        assertNull(app.getEmail());
        assertNull(app.getZipCode());
        assertFalse(keyChainFile().exists());
        // A 401 must clear the application fields, the keychain file and the AccessToken entry in
        // the "Cent21Shared" preferences.
        assertFalse(app.getSharedPreferences("Cent21Shared", Context.MODE_PRIVATE).contains("AccessToken"));
    }

    @Test
    public void splashWithoutNetworkShowsTheDialogAndOkClosesTheApp() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Both Wi-Fi and mobile read as disconnected and no active network is set, so any
            // connectivity check the splash makes finds none.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity splash = Host.launch();
        AlertDialog dialog = dialog(splash);
        assertEquals(splash.getString(R.string.error_no_internet), shadowOf(dialog).getMessage().toString());
        // The neutral button closes the app: the splash finishes and starts no other screen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(Host.idleUntil(splash::isFinishing));
        assertNull(Host.startedBy(splash));
    }

    @Test
    public void signUpFormChecksShowMarkersAndOneDialogAndSendNothing() throws Exception {
        // Baseline so the last assert can count exactly one added account.
        int accounts = SERVER.accounts().size();
        Activity signUp = signUpForm();
        Spinner stores = signUp.findViewById(R.id.signup_c21Store);
        // An empty form gives one dialog and shows every required marker at once.
        click(signUp, R.id.signup_submit);
        assertEquals("You must fill all fields to continue.", dialogMessage(signUp));
        for (int id : new int[]{R.id.signup_c21Store_req, R.id.signup_email_req, R.id.signup_firstName_req, R.id.signup_LastName_req, R.id.signup_postal_req}) {
            assertEquals(View.VISIBLE, signUp.findViewById(id).getVisibility());
        }
        // one bad field: its own marker and message
        stores.setSelection(2);
        fill(signUp, "Ann", "Lee", "ann@", "M4C 1B5");
        click(signUp, R.id.signup_submit);
        assertEquals("Invalid E-mail Address.", dialogMessage(signUp));
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.signup_email_req).getVisibility());
        // The markers of now-valid fields are hidden again, so each submit recomputes every
        // marker.
        for (int id : new int[]{R.id.signup_c21Store_req, R.id.signup_firstName_req, R.id.signup_LastName_req, R.id.signup_postal_req}) {
            assertEquals(View.INVISIBLE, signUp.findViewById(id).getVisibility());
        }
        String email = email();
        // Position 5 is the prompt entry, which counts as no store chosen.
        stores.setSelection(5);
        fill(signUp, "Ann", "Lee", email, "M4C 1B5");
        click(signUp, R.id.signup_submit);
        assertEquals("You must select a C21 Store.", dialogMessage(signUp));
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.signup_c21Store_req).getVisibility());
        // none of these was sent: the same e-mail now registers, and it is the one account added
        stores.setSelection(0);
        click(signUp, R.id.signup_submit);
        assertTrue(next(signUp) instanceof PlaynowActivity);
        // Exactly one new account shows the three rejected submits sent nothing to the server.
        assertEquals(accounts + 1, SERVER.accounts().size());
    }

    @Test
    public void signUpSelectsTheNearestStoreToTheLastKnownLocation() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.64);   // nearer Lakeshore (43.6205, -79.4790) than Downtown or Westgate
        here.setLongitude(-79.46);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Spinner stores = signUpForm().findViewById(R.id.signup_c21Store);
        // Compared by name: the spinner's selection must be the listed store closest to the seeded
        // location.
        assertEquals("Lakeshore", stores.getSelectedItem());
    }

    @Test
    public void signUpWithARegisteredEmailShowsUserExists() throws Exception {
        ShopServer.Account a = SERVER.addAccount(email(), "M5V 1A1", "red");
        Activity signUp = signUpForm();
        ((Spinner) signUp.findViewById(R.id.signup_c21Store)).setSelection(0);
        fill(signUp, "Ann", "Lee", a.email, "M5V 1A1");
        click(signUp, R.id.signup_submit);
        assertEquals(signUp.getString(R.string.error_user_exists), dialogMessage(signUp));
        // A taken e-mail starts nothing and stores no token.
        assertNull(Host.startedBy(signUp));
        assertNull(Century21Application.getInstance().getAccessToken());
    }

    @Test
    public void aFailedSignUpIsSentOnceMoreAndThatOneRegisters() throws Exception {
        Activity signUp = signUpForm();
        ((Spinner) signUp.findViewById(R.id.signup_c21Store)).setSelection(1);
        String mail = email();
        fill(signUp, "Ann", "Lee", mail, "M5V 1A1");
        // The first sign-up reaches no server; the second goes through.
        final AtomicInteger tries = new AtomicInteger();
        // Thanks to &&, only sign-up requests are counted: the first fails, and any later one goes
        // through.
        ProxySelector direct = Host.failRequests(uri -> uri.getPath().endsWith("account/signup") && tries.incrementAndGet() == 1);
        try {
            click(signUp, R.id.signup_submit);
            // The retry is sent without another click, and its success opens play now.
            assertEquals(PlaynowActivity.class.getName(), untilStarted(signUp).getComponent().getClassName());
        } finally {
            ProxySelector.setDefault(direct);
        }
        // Exactly two sign-up requests: the failed one and a single retry.
        assertEquals(2, tries.get());
        // The token saved is the one the server gave the e-mail registered by the retry.
        assertEquals(SERVER.account(mail).token, Century21Application.getInstance().getAccessToken());
    }

    @Test
    public void signUpDialogsLoyaltyInfoUntickAndBack() throws Exception {
        Activity signUp = signUpForm();
        click(signUp, R.id.signup_loyaltyInfo);
        assertEquals(signUp.getString(R.string.signup_loyalty_info), dialogMessage(signUp));
        dialog(signUp).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Waits for the tag to go, so the next dialog lookup cannot return this closed dialog.
        assertTrue(Host.idleUntil(() -> ((FragmentActivity) signUp).getSupportFragmentManager().findFragmentByTag("DialogTag") == null));
        click(signUp, R.id.signup_c21statusCheckbox);
        // Unticking the checkbox asks for confirmation in a dialog under the same tag.
        assertEquals(signUp.getString(R.string.signup_c21status_reconfirm), dialogMessage(signUp));
        signUp.onBackPressed();
        // The back confirmation is found as the latest AlertDialog, not through the fragment tag.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(signUp.getString(R.string.signup_warning), shadowOf(confirm).getMessage().toString());
        // Confirming leaves the form for the startup screen.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(next(signUp) instanceof StartupActivity);
    }

    @Test
    public void aScreensRequestQueueStopsWithTheScreen() throws Exception {
        // Snapshot of live threads, so only dispatchers started by this screen are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<SignUpActivity> screen = Robolectric.buildActivity(SignUpActivity.class).setup();
        List<Thread> dispatchers = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Volley's NetworkDispatcher and CacheDispatcher are Thread subclasses, so the queue's
            // workers can be picked out by type.
            if (!before.contains(t) && (t instanceof NetworkDispatcher || t instanceof CacheDispatcher)) {
                dispatchers.add(t);
            }
        }
        // Guards against a vacuous pass: the screen must have started a queue.
        assertFalse(dispatchers.isEmpty());
        screen.pause().stop().destroy();
        for (Thread t : dispatchers) {
            // Waits up to five seconds each; a dispatcher still alive then fails the test.
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void signInFollowsTheReplyCode() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShopServer.Account a = SERVER.addAccount(email(), "M5V 1A1", "silver");
        // 1002 with a current coupon: the loyalty card with it, the account saved
        coupon(a.token);
        // Signing in with the account's own postal code after a coupon exists routes to the
        // loyalty card.
        Intent card = untilStarted(signIn(a.email, a.postalCode));
        assertEquals(LoyaltyCardActivity.class.getName(), card.getComponent().getClassName());
        assertTrue(card.getStringExtra("currentCoupon").contains(a.currentCoupon().barCode));
        // The keychain is saved even though the route goes to the card instead of play now.
        assertEquals(Arrays.asList(a.token, a.email, a.postalCode), keyChain());
        assertNull(Century21Application.getInstance().getScanExpired());
        // 1002 once it has expired: the scan-expired marker
        card = expired(() -> untilStarted(signIn(a.email, a.postalCode)));
        assertEquals(LoyaltyCardActivity.class.getName(), card.getComponent().getClassName());
        assertNull(card.getStringExtra("currentCoupon"));
        assertEquals(a.token, Century21Application.getInstance().getScanExpired());
        // unknown e-mail: the 401 dialog, nothing opened
        Activity login = signIn("x" + a.email, a.postalCode);
        assertEquals(login.getString(R.string.signup_error_login), dialogMessage(login));
        assertNull(Host.startedBy(login));
    }

    /**
     * A callback that may throw checked exceptions, which a plain Supplier could not.
     */
    private interface Step {
        Intent run() throws Exception;
    }

    /** Runs the step with the server's clock two days on, so coupons have expired. */
    private static Intent expired(Step step) throws Exception {
        // The clock is rewound in finally even when the step fails, because the server is shared
        // by all later tests.
        SERVER.advanceClock(Duration.ofDays(2));
        try {
            return step.run();
        } finally {
            SERVER.advanceClock(Duration.ofDays(-2));
        }
    }
}
