/*
 * Robolectric tests walking the account screens end to end over real HTTP to the ShopServer that
 * ShopTestRunner shares among tests: the splash launch, the startup buttons, sign-up, sign-in, the
 * play-now choice and the instructions screen, plus a splash video that fails and failing server
 * calls. Screens are chained by taking the intent each one starts and opening it through Host, so
 * every step follows the route a user's taps would. The static helpers at the end are also
 * imported by AccountRulesTest, so changing them changes both classes. E-mails are random because
 * accounts pile up on the shared server.
 */
package com.dornevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.dornevex.pages.InstructionsActivity;
import com.dornevex.pages.LoginActivity;
import com.dornevex.pages.LoyaltyCardActivity;
import com.dornevex.pages.PlaynowActivity;
import com.dornevex.pages.ScanActivity;
import com.dornevex.pages.SignUpActivity;
import com.dornevex.pages.StartupActivity;
import com.dornevex.stubserver.ShopServer;
import com.dornevex.stubserver.ShopTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account jobs 1 to 6, each from the launcher activity or the screen that opens it, against the
 * stand-in server.
 */
@RunWith(ShopTestRunner.class)
public class AccountJobsTest {

    /**
     * The same server instance for every test in the run; accounts and device logs from earlier
     * tests remain in it.
     */
    static final ShopServer SERVER = ShopTestRunner.SERVER;

    @Test
    public void splashWithoutAccountLogsDeviceAndOpensStartupWhenTheVideoEnds() throws Exception {
        // Baseline count, so the wait below needs one new device log whatever earlier tests
        // posted.
        int logs = SERVER.deviceLogs().size();
        ShadowMediaPlayer[] video = new ShadowMediaPlayer[1];
        // The static create listener captures the shadow of the player the splash makes; it is
        // cleared in finally so it does not reach later tests.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> video[0] = shadow);
        try {
            Activity splash = Host.launch();
            // The splash must both start its video and post a device log before anything else is
            // checked; idleUntil's boolean is asserted so a condition that never holds fails here.
            assertTrue(Host.idleUntil(() -> video[0] != null && video[0].getState() == ShadowMediaPlayer.State.STARTED
                    && SERVER.deviceLogs().size() > logs));
            // Running 900 ms while the video plays must start nothing, since the startup screen
            // only follows the video's end, which next() then reaches by running the looper
            // further.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
            assertNull(Host.startedBy(splash));
            assertTrue(next(splash) instanceof StartupActivity);
            // The splash finishes itself once it hands over, so Back cannot return to it.
            assertTrue(splash.isFinishing());
        } finally {
            ShadowMediaPlayer.setCreateListener(null);
        }
    }

    @Test
    public void startupOpensSignUpAndSignIn() throws Exception {
        // setup() takes the screen through create, start and resume, so its buttons are live.
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        click(startup, R.id.btn_startup_signup);
        // getNextStartedActivity consumes the intent it returns, so the second check sees only the
        // intent from the second click.
        assertEquals(SignUpActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
        click(startup, R.id.btn_startup_signin);
        assertEquals(LoginActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpRegistersSavesTheAccountAndOpensPlayNow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity signUp = signUpForm();
        Spinner stores = signUp.findViewById(R.id.signup_c21Store);
        // Six entries: the five stores the server lists, then the prompt string at position 5,
        // which is the one preselected.
        assertEquals(6, stores.getCount());
        assertEquals(signUp.getString(R.string.signup_c21store), stores.getItemAtPosition(5));
        assertEquals(5, stores.getSelectedItemPosition());
        stores.setSelection(1);
        String email = email();
        // The postal code is typed with surrounding spaces and must be saved trimmed, as the
        // asserts below expect "M4C 1B5".
        fill(signUp, "Ann", "Lee", email, " M4C 1B5 ");
        click(signUp, R.id.signup_submit);
        assertTrue(next(signUp) instanceof PlaynowActivity);
        // The server's record of the new account is the reference for what the app must hold.
        ShopServer.Account a = SERVER.account(email);
        Century21Application app = Century21Application.getInstance();
        assertEquals(a.token, app.getAccessToken());
        assertEquals(a.cardNumber, app.getLoyaltyCard().loyaltyCard);
        assertEquals(email, app.getEmail());
        assertEquals("M4C 1B5", app.getZipCode());
        // The keychain file holds exactly three lines: token, e-mail and postal code, in that
        // order.
        assertEquals(Arrays.asList(a.token, email, "M4C 1B5"), keyChain());
    }

    @Test
    public void signInGetsTokenVerifiesAndOpensPlayNow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShopServer.Account a = SERVER.addAccount(email(), "M5V 1A1", "black");
        // The postal code is typed in lower case and is kept as typed, both in the application and
        // in the keychain.
        assertTrue(next(signIn(a.email, "m5v 1a1")) instanceof PlaynowActivity);
        Century21Application app = Century21Application.getInstance();
        assertEquals(a.token, app.getAccessToken());
        assertEquals(a.email, app.getEmail());
        assertEquals("m5v 1a1", app.getZipCode());
        // The tier comes from the server's account, set to "black" when it was added.
        assertEquals("black", app.getLoyaltyCard().tier);
        assertEquals(Arrays.asList(a.token, a.email, "m5v 1a1"), keyChain());
    }

    @Test
    public void playNowYesOpensInstructionsAndNoTheLoyaltyCard() throws Exception {
        Activity playnow = Robolectric.buildActivity(PlaynowActivity.class).setup().get();
        click(playnow, R.id.playnow_btn_yes);
        assertEquals(InstructionsActivity.class.getName(), shadowOf(playnow).getNextStartedActivity().getComponent().getClassName());
        playnow = Robolectric.buildActivity(PlaynowActivity.class).setup().get();
        click(playnow, R.id.playnow_btn_no);
        assertEquals(LoyaltyCardActivity.class.getName(), shadowOf(playnow).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void instructionsOpenScanAndCardAndCloseWhenACouponArrives() throws Exception {
        Activity playnow = Robolectric.buildActivity(PlaynowActivity.class).setup().get();
        click(playnow, R.id.playnow_btn_yes);
        Activity instructions = next(playnow);
        // Both the start button and the bag open the scan screen, each read as its own started
        // intent.
        for (int id : new int[]{R.id.instruction_btn_start, R.id.instruction_bag}) {
            click(instructions, id);
            assertEquals(ScanActivity.class.getName(), shadowOf(instructions).getNextStartedActivity().getComponent().getClassName());
        }
        click(instructions, R.id.actnbr_card);
        assertEquals(LoyaltyCardActivity.class.getName(), shadowOf(instructions).getNextStartedActivity().getComponent().getClassName());
        assertFalse(instructions.isFinishing());
        // The action is the package name plus ".COUPON_ARRIVED"; the screen finishes only after
        // the broadcast is delivered, so the looper is run until it is finishing.
        instructions.sendBroadcast(new Intent(instructions.getPackageName() + ".COUPON_ARRIVED"));
        assertTrue(Host.idleUntil(instructions::isFinishing));
    }

    @Test
    public void aSplashVideoThatCannotBeSetIsSkippedOnTheMainThread() throws Exception {
        List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions are collected instead of ending the run, so the assert below can
        // demand none; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // EMULATE makes each player created react to calls in a wrong state as a device would
        // instead of ignoring them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Registers an IOException for the splash's raw video URI, so setting it as the data
            // source fails the way the splash must survive.
            ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.splash)), new IOException("no video"));
            Activity splash = Host.launch();
            assertTrue(next(splash) instanceof StartupActivity);
            // An empty list proves the failure was handled without any uncaught exception on any
            // thread.
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            ShadowMediaPlayer.setCreateListener(null);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void signUpWithoutAStoreListAsksForAStore() throws Exception {
        Activity signUp;
        // failRequests makes requests whose path matches fail and hands back the earlier default
        // ProxySelector, which finally puts back.
        ProxySelector direct = Host.failRequests(uri -> uri.getPath().endsWith("location/get"));
        try {
            signUp = Host.open(new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class));
            // Without a store list the screen shows the generic network error dialog.
            assertEquals(signUp.getString(R.string.error_volley), dialogMessage(signUp));
        } finally {
            ProxySelector.setDefault(direct);
        }
        // Outside the try the network works again, but the form still has no stores, so the store
        // check is what fails.
        fill(signUp, "Ann", "Lee", email(), "M4C 1B5");
        click(signUp, R.id.signup_submit);
        assertEquals("You must select a C21 Store.", dialogMessage(signUp));
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.signup_c21Store_req).getVisibility());
    }

    @Test
    public void aFailedTokenOrVerifyRequestShowsTheServerErrorDialog() throws Exception {
        ShopServer.Account a = SERVER.addAccount(email(), "M5V 1A1", "red");
        // Each endpoint is failed in turn, with the selector restored before the next one.
        for (String failed : new String[]{"account/token", "account/login"}) {
            ProxySelector direct = Host.failRequests(uri -> uri.getPath().endsWith(failed));
            try {
                Activity login = signIn(a.email, "M5V 1A1");
                assertEquals(login.getString(R.string.error_volley), dialogMessage(login));
                // Nothing starts after either failure; the user stays on the login screen.
                assertNull(Host.startedBy(login));
            } finally {
                ProxySelector.setDefault(direct);
            }
        }
    }

    // ---- helpers, shared with AccountRulesTest

    /** Runs the main looper, moving its clock, until the activity starts another; takes that intent, or null after ten seconds. */
    static Intent untilStarted(Activity activity) {
        // Waiting on startedBy and only then taking the intent lets the caller get the intent once
        // it exists rather than null from an early read.
        Host.runUntil(() -> Host.startedBy(activity) != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The screen the given one opens, built from its intent. */
    static Activity next(Activity screen) throws Exception {
        Intent intent = untilStarted(screen);
        // A null intent means the wait ran out; the message names the screen that started nothing.
        assertNotNull("nothing started by " + screen, intent);
        return Host.open(intent);
    }

    /** Clicks the view, then runs what the click posted (the debouncer's reset). */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog shown under "DialogTag", once it is there. */
    static String dialogMessage(Activity activity) {
        return shadowOf(dialog(activity)).getMessage().toString();
    }

    /**
     * Waits for the tag, then returns the Dialog held by that DialogFragment; it assumes a
     * FragmentActivity host and an AlertDialog inside.
     */
    static AlertDialog dialog(Activity activity) {
        assertTrue(Host.idleUntil(() -> ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("DialogTag") != null));
        return (AlertDialog) ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("DialogTag")).getDialog();
    }

    /** The sign-up form opened from the startup screen, its store list in. */
    static Activity signUpForm() throws Exception {
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        click(startup, R.id.btn_startup_signup);
        Activity signUp = next(startup);
        Spinner stores = signUp.findViewById(R.id.signup_c21Store);
        // The spinner gets its adapter only once the store list has arrived, so callers can select
        // a store at once.
        assertTrue(Host.idleUntil(() -> stores.getAdapter() != null));
        return signUp;
    }

    /**
     * Sets the four fields only; the caller chooses the store and submits.
     */
    static void fill(Activity signUp, String first, String last, String email, String postal) {
        ((EditText) signUp.findViewById(R.id.signup_firstName)).setText(first);
        ((EditText) signUp.findViewById(R.id.signup_LastName)).setText(last);
        ((EditText) signUp.findViewById(R.id.signup_email)).setText(email);
        ((EditText) signUp.findViewById(R.id.signup_postal)).setText(postal);
    }

    /** The sign-in form opened from the startup screen, submitted. */
    static Activity signIn(String email, String postal) throws Exception {
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        click(startup, R.id.btn_startup_signin);
        // next() waits for the intent the startup screen fired and builds the login screen from
        // it.
        Activity login = next(startup);
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_postal)).setText(postal);
        // The click fires the requests; the caller waits on the result with next(), untilStarted
        // or dialogMessage.
        click(login, R.id.login_submit);
        return login;
    }

    static File keyChainFile() {
        // The app's credential file in the files directory; tests read it to check what was saved
        // and write it to seed an auto-login.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "C21keyChain.txt");
    }

    static List<String> keyChain() throws Exception {
        // One entry per line, in file order.
        return Files.readAllLines(keyChainFile().toPath());
    }

    /** Has the server hand the account a coupon, as a scan would. */
    static void coupon(String token) throws Exception {
        // Posts straight to the server with the account's token, outside the app, so that account
        // has a current coupon for the next login.
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER.baseUrl() + "v3/offer/coupon").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200 fails the test; the body is then closed to free the connection.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    static String email() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }
}
