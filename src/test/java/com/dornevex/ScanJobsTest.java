/*
 * Robolectric tests drive the scan, discount and loyalty-card screens against the stub shop
 * server. They check what each screen shows, which screen it starts next, and what the server and
 * the app's stored state hold afterwards. Most tests first call signIn, which creates a server
 * account and copies its token, email, zip code and card into the application singleton. They then
 * build a screen and advance the main looper through Host helpers until a condition holds. The
 * dialog helpers find the fragment tagged "DialogTag", read its texts and press its button, while
 * drawn and barcode read what a view paints.
 */
package com.dornevex;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevex.net.json.replies.LoyaltyCard;
import com.dornevex.pages.InstructionsActivity;
import com.dornevex.pages.LoyaltyCardActivity;
import com.dornevex.pages.ScanActivity;
import com.dornevex.pages.StartupActivity;
import com.dornevex.pages.discount.DiscountActivity;
import com.dornevex.stubserver.ShopServer;
import com.dornevex.stubserver.ShopTestRunner;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.Code93Reader;
import com.nineoldandroids.animation.ValueAnimator;
import com.qualcomm.QCAR.QCAR;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 to 9: image targets and scan, the discount screen, the loyalty card.
 */
@RunWith(ShopTestRunner.class)
public class ScanJobsTest {

    /**
     * Coupon JSON passed as an intent extra. Its terms hold an {END_DATE} placeholder that the
     * terms dialog must replace with END, and its 12-digit barCode must appear grouped in threes
     * under the barcode image.
     */
    static final String COUPON = "{\"title\":\"Welcome Discount\",\"value\":20,\"valueType\":\"PERCENT_OFF\",\"barCode\":\"900000007919\","
            + "\"termsAndConditions\":\"Valid until {END_DATE}. One per customer.\",\"endDate\":\"2030-01-02T15:04:05Z\",\"gaugeAnimate\":20}";
    /** The end date as the app shows it (it reads the UTC time as local time). */
    static final String END = new SimpleDateFormat("MM.dd.yy hh:mm aa").format(Date.from(Instant.parse("2030-01-02T15:04:05Z")));

    /**
     * Static, so it keeps counting across the tests of this class in one JVM. Together with
     * nanoTime it gives each created account its own email.
     */
    private static int emails;

    /**
     * Creates a server account of the given tier and writes its token, email, zip code and card
     * into the app, so screens start signed in without any sign-in UI. The returned account lets
     * tests compare the card number and the coupon the server issued.
     */
    static ShopServer.Account signIn(String tier) {
        ShopServer.Account a = ShopTestRunner.SERVER.addAccount("scanjobs" + (++emails) + "." + System.nanoTime() + "@example.com", "K1A 0B1", tier);
        Century21Application app = Century21Application.getInstance();
        app.saveAccessToken(a.token);
        app.saveEmail(a.email);
        app.saveZipcode(a.postalCode);
        // The stored card is built from the server account, so its tier decides the card image:
        // "black" gives the black front later.
        LoyaltyCard card = new LoyaltyCard();
        card.loyaltyCard = a.cardNumber;
        card.earnedPoints = a.earnedPoints;
        card.pointsToNextReward = a.pointsToNextReward;
        card.tier = a.tier;
        app.saveLoyaltyCard(card);
        return a;
    }

    /**
     * Returns null when no fragment has the tag, which is what the idleUntil polls wait on. A
     * fragment under that tag that is not a DialogFragment would fail the cast.
     */
    static DialogFragment dialog(FragmentActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogTag");
    }

    /**
     * Texts come back in the order Host.visibleTexts walks the decor view; tests expect title,
     * message, then the button label. Throws a NullPointerException when no dialog is showing.
     */
    static List<String> dialogTexts(FragmentActivity activity) {
        List<String> texts = new ArrayList<String>();
        Host.visibleTexts(dialog(activity).getDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    static void ok(FragmentActivity activity) {
        ((AlertDialog) dialog(activity).getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The condition is already true, so this only hands control to Host.idleUntil, letting
        // work queued by the click run before the caller asserts.
        Host.idleUntil(() -> true);
    }

    /** The texts a view draws. */
    static List<String> drawn(View view) {
        // Text is collected through a Canvas subclass rather than read from pixels. The 1000x1000
        // bitmap is only a surface to draw on, and only the two drawText overloads overridden here
        // record anything.
        final List<String> texts = new ArrayList<String>();
        view.draw(new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                // Keeps only the start..end slice, matching what that overload draws.
                texts.add(text.subSequence(start, end).toString());
            }
        });
        return texts;
    }

    /** Reads the Code 93 symbol across the middle of the image; the reader checks C and K. */
    static String barcode(ImageView view) throws Exception {
        // Throws ClassCastException if the image is not a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        BitArray row = new BitArray(bitmap.getWidth());
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Only pixels exactly equal to Color.BLACK set a bar bit, so anti-aliased grey edges
            // count as white.
            if (bitmap.getPixel(x, bitmap.getHeight() / 2) == Color.BLACK) {
                row.set(x);
            }
        }
        // The row number passed is only reported back, and there are no hints. ZXing throws if no
        // symbol or a bad check character is found, failing the test with that exception.
        return new Code93Reader().decodeRow(0, row, null).getText();
    }

    /**
     * Animations left running by an earlier test in this JVM lost their frame messages with its
     * looper, and the animation handler would wait for those.
     */
    @Before
    public void freshAnimations() {
        ValueAnimator.clearAllAnimations();
    }

    /**
     * Host.addVideos runs before the activity is built, so what it registers is in place when
     * setup() drives create, start and resume.
     */
    private static DiscountActivity discount(Intent intent) {
        Host.addVideos();
        return Robolectric.buildActivity(DiscountActivity.class, intent).setup().get();
    }

    /**
     * The extra key differs per screen: DiscountActivity reads "ARG_Coupon" and
     * LoyaltyCardActivity reads "currentCoupon".
     */
    private static Intent couponIntent(Class<?> screen, String key) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, COUPON);
    }

    /**
     * A null intent leaves Robolectric to build the default one. The screen is ready once a
     * fragment occupies scan_container; in the download-error tests none ever appears.
     */
    private static ScanActivity scanReady(Intent intent) {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        assertTrue(Host.idleUntil(() -> scan.getSupportFragmentManager().findFragmentById(R.id.scan_container) != null));
        return scan;
    }

    /**
     * The intent the start button fires is reused to build the scan screen, so this covers the
     * instructions-to-scan hand-off, the target download and the coupon request.
     */
    @Test
    public void scanFromInstructionsDownloadsTheTargetsAndASeenTargetBringsTheAccountsCoupon() throws Exception {
        ShopServer.Account account = signIn("red");
        Host.bindDownloadService();
        FragmentActivity instructions = Robolectric.buildActivity(InstructionsActivity.class).setup().get();
        instructions.findViewById(R.id.instruction_btn_start).performClick();
        ScanActivity scan = scanReady(shadowOf(instructions).getNextStartedActivity());

        List<String> names = new ArrayList<String>();
        for (com.dornevex.net.json.replies.ImageTarget target : Century21Application.getInstance().getImageTargets()) {
            names.add(target.getName());
            // Each stored target's .xml must equal the server's text as UTF-8, and its .dat must
            // match byte for byte.
            assertEquals(ShopServer.targetXml(target.getName()), new String(Files.readAllBytes(new File(scan.getFilesDir(), target.getName() + ".xml").toPath()), StandardCharsets.UTF_8));
            assertArrayEquals(ShopServer.targetDat(target.getName()), Files.readAllBytes(new File(scan.getFilesDir(), target.getName() + ".dat").toPath()));
        }
        // Sorted because the order getImageTargets returns is not part of what is checked.
        Collections.sort(names);
        assertEquals(Arrays.asList("catalogue", "poster", "storefront"), names);
        List<String> texts = new ArrayList<String>();
        Host.visibleTexts(scan.findViewById(R.id.scan_container), texts);
        assertEquals(Collections.singletonList(scan.getString(R.string.scan_hint)), texts);
        assertTrue(QCAR.isTracking());

        // Simulates the tracker recognising the poster; the coupon request and the next screen
        // follow on the looper.
        QCAR.showTarget("poster");
        assertTrue(Host.idleUntil(() -> Host.startedBy(scan) != null));
        Intent next = Host.startedBy(scan);
        assertEquals(DiscountActivity.class.getName(), next.getComponent().getClassName());
        JsonObject coupon = JsonParser.parseString(next.getStringExtra("ARG_Coupon")).getAsJsonObject();
        // Matching the account's current coupon shows the server issued that coupon for this scan.
        assertEquals(account.currentCoupon().barCode, coupon.get("barCode").getAsString());
        assertEquals(account.currentCoupon().title, coupon.get("title").getAsString());
        // Both the scan and the instructions screen close once the discount screen starts.
        assertTrue(scan.isFinishing());
        assertTrue(instructions.isFinishing());
    }

    @Test
    public void aFailedCouponRequestIsTriedOnceMoreThenTheErrorDialogsOkScansAgain() throws Exception {
        ShopServer.Account account = signIn("silver");
        Host.bindDownloadService();
        ScanActivity scan = scanReady(null);
        final AtomicInteger tries = new AtomicInteger();
        // The predicate counts every coupon request and, being always true once incremented, fails
        // each one. The selector it returns is restored in finally so later requests reach the
        // server.
        ProxySelector direct = Host.failRequests(uri -> uri.getPath().endsWith("offer/coupon") && tries.incrementAndGet() > 0);
        try {
            QCAR.showTarget("storefront");
            assertTrue(Host.idleUntil(() -> dialog(scan) != null));
        } finally {
            ProxySelector.setDefault(direct);
        }
        // Two tries: the first request and exactly one retry before the error dialog.
        assertEquals(2, tries.get());
        assertEquals(Arrays.asList(scan.getString(R.string.error_volley), "OK"), dialogTexts(scan));
        assertNull(Host.startedBy(scan));
        assertNull(account.currentCoupon());

        // After OK the scan listens again; with requests passing, the next target gets a coupon.
        ok(scan);
        QCAR.showTarget("catalogue");
        assertTrue(Host.idleUntil(() -> Host.startedBy(scan) != null));
        assertTrue(Host.startedBy(scan).getStringExtra("ARG_Coupon").contains(account.currentCoupon().barCode));
    }

    /**
     * Times count from when scanReady returns: no notice at 7.5 s, the timeout dialog by 8.5 s,
     * still open at 29.5 s, closing by 30.5 s.
     */
    @Test
    public void theTimeoutNoticeComesAfterEightSecondsAndTheScreenClosesAfterThirty() {
        signIn("red");
        Host.bindDownloadService();
        ScanActivity scan = scanReady(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7500));
        assertNull(dialog(scan));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList(scan.getString(R.string.signup_whoops), scan.getString(R.string.error_scan_timeout), "OK"), dialogTexts(scan));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(21000));
        assertFalse(scan.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void noStoredTargetsAfterTheUpdateShowsTheErrorDialogThatClosesTheScan() {
        signIn("red");
        com.dornevex.pages.ImageTargetDownloadService service = Host.bindDownloadService();
        // Marks all three targets as already held at version 99 with no files on disk, then starts
        // the update; the app must end with no targets and show the download error.
        service.setExisting(ScanRulesTest.targets("[{name:storefront,version:99},{name:poster,version:99},{name:catalogue,version:99}]"));
        service.start();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> dialog(scan) != null));
        assertNull(Century21Application.getInstance().getImageTargets());
        assertTrue(dialogTexts(scan).get(0).contains("error downloading required data"));
        // On this error the scan fragment is never added.
        assertNull(scan.getSupportFragmentManager().findFragmentById(R.id.scan_container));
        ok(scan);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aFailedTargetListOrFileEndsTheUpdateWithWhatCameBack() throws Exception {
        signIn("red");
        ProxySelector direct = ProxySelector.getDefault();
        try {
            // Round one fails the target-list request and round two fails every file download.
            // Each round rebinds the service and puts the direct selector back before installing
            // its own failing predicate.
            for (String failed : new String[]{"imagetargets", "/files/"}) {
                Host.bindDownloadService();
                ProxySelector.setDefault(direct);
                Host.failRequests(uri -> uri.getPath().contains(failed));
                ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
                assertTrue(Host.idleUntil(() -> dialog(scan) != null));
                assertTrue(dialogTexts(scan).get(0).contains("error downloading required data"));
            }
            Host.bindDownloadService();
            ProxySelector.setDefault(direct);
            // When only poster.dat fails, the scan still becomes ready and the stored targets
            // leave poster out.
            Host.failRequests(uri -> uri.getPath().endsWith("poster.dat"));
            scanReady(null);
        } finally {
            ProxySelector.setDefault(direct);
        }
        List<String> names = new ArrayList<String>();
        for (com.dornevex.net.json.replies.ImageTarget target : Century21Application.getInstance().getImageTargets()) {
            names.add(target.getName());
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("catalogue", "storefront"), names);
    }

    /**
     * While the intro video plays the surface is shown and the gauge has no coupon text. The
     * redeem listener is attached only when the coupon appears.
     */
    @Test
    public void discountPlaysTheVideoThenShowsTheCouponAndRedeemShowsItsBarcode() throws Exception {
        signIn("red");
        DiscountActivity discount = discount(couponIntent(DiscountActivity.class, "ARG_Coupon"));
        View surface = discount.findViewById(R.id.discount_surface);
        View gauge = discount.findViewById(R.id.discount_circularProgress);
        View redeem = discount.findViewById(R.id.discount_redeemButton);
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertFalse(drawn(gauge).contains("20% OFF"));

        assertTrue(Host.runUntil(redeem::hasOnClickListeners));
        assertEquals(View.GONE, surface.getVisibility());
        // Value 20 with PERCENT_OFF renders as "20% OFF", the title is upper-cased, and the
        // validity line uses END.
        assertEquals(Arrays.asList("20% OFF", "WELCOME DISCOUNT", "VALID " + END, "One Time Use Only"), drawn(gauge));
        assertEquals(View.INVISIBLE, discount.findViewById(R.id.discount_barcodeLayout).getVisibility());

        redeem.performClick();
        ImageView barcode = discount.findViewById(R.id.discount_barcode);
        assertTrue(Host.runUntil(() -> barcode.getDrawable() != null));
        assertEquals(View.VISIBLE, discount.findViewById(R.id.discount_barcodeLayout).getVisibility());
        // "900000007919" is shown as four groups of three digits, while the decoded bars keep the
        // ungrouped digits.
        assertEquals("900 000 007 919", ((TextView) discount.findViewById(R.id.discount_barcodeText)).getText().toString());
        assertEquals("900000007919", barcode(barcode));
    }

    /**
     * With ARG_PrevCoupon true the video is skipped and the barcode is shown at once. The redeem
     * layout fades to alpha 0 and keeps no click listener.
     */
    @Test
    public void aRecoveredCouponRedeemsAtOnceWithTermsAndTheCardButton() throws Exception {
        signIn("red");
        DiscountActivity discount = discount(couponIntent(DiscountActivity.class, "ARG_Coupon").putExtra("ARG_PrevCoupon", true));
        assertEquals(View.GONE, discount.findViewById(R.id.discount_surface).getVisibility());
        ImageView barcode = discount.findViewById(R.id.discount_barcode);
        assertTrue(Host.runUntil(() -> barcode.getDrawable() != null && discount.findViewById(R.id.discount_redeemLayout).getAlpha() == 0));
        assertFalse(discount.findViewById(R.id.discount_redeemButton).hasOnClickListeners());
        assertEquals("900000007919", barcode(barcode));

        discount.findViewById(R.id.discount_info).performClick();
        Host.idleUntil(() -> dialog(discount) != null);
        // The {END_DATE} placeholder in the terms is replaced by END.
        assertEquals(Arrays.asList("Terms and Conditions", "Valid until " + END + ". One per customer.", "OK"), dialogTexts(discount));
        ok(discount);

        discount.findViewById(R.id.actnbr_card).performClick();
        Intent card = Host.startedBy(discount);
        assertEquals(LoyaltyCardActivity.class.getName(), card.getComponent().getClassName());
        // Spaces are dropped on both sides so the check ignores whitespace in how the screen
        // writes the JSON.
        assertEquals(COUPON.replace(" ", ""), card.getStringExtra(LoyaltyCardActivity.CURRENT_COUPON).replace(" ", ""));
        assertTrue(discount.isFinishing());
    }

    /**
     * A key chain file holding token, email and zip code lines makes a thank-you dialog appear
     * first. The video waits until OK, so after 3 s redeem is still not wired.
     */
    @Test
    public void theThanksDialogComesBeforeTheVideoWhenTheKeyChainIsThere() throws Exception {
        ShopServer.Account account = signIn("black");
        Files.write(AccountJobsTest.keyChainFile().toPath(),
                (account.token + "\n" + account.email + "\n" + account.postalCode + "\n").getBytes(StandardCharsets.UTF_8));
        DiscountActivity discount = discount(couponIntent(DiscountActivity.class, "ARG_Coupon"));
        Host.idleUntil(() -> dialog(discount) != null);
        assertEquals(Arrays.asList("Thank you!", discount.getString(R.string.dialog_return_msg, END), "OK"), dialogTexts(discount));
        View redeem = discount.findViewById(R.id.discount_redeemButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(redeem.hasOnClickListeners());

        ok(discount);
        assertEquals(View.VISIBLE, discount.findViewById(R.id.discount_surface).getVisibility());
        assertTrue(Host.runUntil(redeem::hasOnClickListeners));
        assertTrue(drawn(discount.findViewById(R.id.discount_circularProgress)).contains("20% OFF"));
    }

    @Test
    public void aDiscountVideoThatCannotBeSetIsSkipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The fake media player throws IOException when given the intro video's resource URI, so
        // the screen goes straight to the coupon with the surface gone.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.discountintro)), new IOException("no video"));
        signIn("red");
        DiscountActivity discount = discount(couponIntent(DiscountActivity.class, "ARG_Coupon"));
        assertTrue(Host.runUntil(discount.findViewById(R.id.discount_redeemButton)::hasOnClickListeners));
        assertEquals(View.GONE, discount.findViewById(R.id.discount_surface).getVisibility());
    }

    /**
     * Without a coupon extra, redeem is still wired, but a click leaves the barcode hidden after a
     * second.
     */
    @Test
    public void redeemWithoutACouponShowsNoBarcode() {
        signIn("red");
        DiscountActivity discount = discount(new Intent(RuntimeEnvironment.getApplication(), DiscountActivity.class));
        View redeem = discount.findViewById(R.id.discount_redeemButton);
        assertTrue(Host.runUntil(redeem::hasOnClickListeners));
        redeem.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, discount.findViewById(R.id.discount_barcodeLayout).getVisibility());
    }

    /**
     * No signIn here; the only saved account field is an email set after the video. Redeem then
     * shows the faulty-register dialog, and OK clears the email, starts the startup screen and
     * closes this one.
     */
    @Test
    public void redeemWhenNotSignedUpShowsTheDialogThenLogsOutToStartup() {
        Application app = RuntimeEnvironment.getApplication();
        DiscountActivity discount = discount(couponIntent(DiscountActivity.class, "ARG_Coupon"));
        View redeem = discount.findViewById(R.id.discount_redeemButton);
        assertTrue(Host.runUntil(redeem::hasOnClickListeners));
        Century21Application.getInstance().saveEmail("left@example.com");
        redeem.performClick();
        Host.idleUntil(() -> dialog(discount) != null);
        assertEquals(Arrays.asList(app.getString(R.string.error_faulty_register), "OK"), dialogTexts(discount));
        assertEquals(View.INVISIBLE, discount.findViewById(R.id.discount_barcodeLayout).getVisibility());

        ok(discount);
        assertNull(Century21Application.getInstance().getEmail());
        assertEquals(StartupActivity.class.getName(), Host.startedBy(discount).getComponent().getClassName());
        assertTrue(discount.isFinishing());
    }

    /**
     * Tapping the card swaps in the back with its barcode, and the front view leaves the
     * hierarchy. Tapping the back restores the front and hides the tap hint from then on.
     */
    @Test
    public void theLoyaltyCardFlipsToItsBackAndBackAndItsScanButtonRedeemsThePassedCoupon() throws Exception {
        ShopServer.Account account = signIn("black");
        LoyaltyCardActivity card = Robolectric.buildActivity(LoyaltyCardActivity.class, couponIntent(LoyaltyCardActivity.class, "currentCoupon")).setup().get();
        ImageView front = card.findViewById(R.id.iv_loyalty_card_front);
        assertEquals(R.drawable.img_card_black, shadowOf(front.getDrawable()).getCreatedFromResId());
        assertTrue(card.findViewById(R.id.tv_loyalty_tap).isShown());

        card.findViewById(R.id.layout_loyalty_card).performClick();
        assertTrue(Host.runUntil(() -> card.findViewById(R.id.iv_loyalty_barcode) != null && ((ImageView) card.findViewById(R.id.iv_loyalty_barcode)).getDrawable() != null));
        assertNull(card.findViewById(R.id.iv_loyalty_card_front));
        assertEquals("Available points: 1200", ((TextView) card.findViewById(R.id.tv_loyalty_points)).getText().toString());
        String number = account.cardNumber;
        // The card number is grouped 3-3-3 plus the remaining digits, while the bars encode the
        // ungrouped number.
        assertEquals(number.substring(0, 3) + " " + number.substring(3, 6) + " " + number.substring(6, 9) + " " + number.substring(9),
                ((TextView) card.findViewById(R.id.tv_loyalty_barcodeText)).getText().toString());
        assertEquals(number, barcode(card.findViewById(R.id.iv_loyalty_barcode)));

        card.findViewById(R.id.layout_loyalty_card_surface).performClick();
        assertTrue(Host.runUntil(() -> card.findViewById(R.id.iv_loyalty_card_front) != null && card.findViewById(R.id.iv_loyalty_barcode) == null));
        assertEquals(View.GONE, card.findViewById(R.id.tv_loyalty_tap).getVisibility());

        card.findViewById(R.id.actnbr_scan).performClick();
        Intent next = Host.startedBy(card);
        assertEquals(DiscountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(COUPON.replace(" ", ""), next.getStringExtra("ARG_Coupon").replace(" ", ""));
        // A coupon handed to the card screen is passed back to the discount screen marked as
        // previous, so it redeems at once.
        assertTrue(next.getBooleanExtra("ARG_PrevCoupon", false));
        assertTrue(card.isFinishing());
    }

    /**
     * With no stored card the front is the silver image, and tapping does not flip it.
     */
    @Test
    public void withoutAStoredCardTheCardScreenShowsTheFrontAndStaysOnIt() {
        LoyaltyCardActivity card = Robolectric.buildActivity(LoyaltyCardActivity.class).setup().get();
        assertEquals(R.drawable.img_card_silver, shadowOf(((ImageView) card.findViewById(R.id.iv_loyalty_card_front)).getDrawable()).getCreatedFromResId());
        card.findViewById(R.id.layout_loyalty_card).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(card.findViewById(R.id.iv_loyalty_card_front).isShown());
    }

    @Test
    public void withoutACouponTheCardsScanOpensInstructionsAndAnExpiredScanHidesScanAndCard() {
        signIn("red");
        LoyaltyCardActivity card = Robolectric.buildActivity(LoyaltyCardActivity.class).setup().get();
        card.findViewById(R.id.actnbr_scan).performClick();
        assertEquals(InstructionsActivity.class.getName(), Host.startedBy(card).getComponent().getClassName());

        // Marking the scan as expired for the current token hides both the scan and card actions
        // on the next card screen.
        Century21Application.getInstance().saveScanExpired(Century21Application.getInstance().getAccessToken());
        LoyaltyCardActivity expired = Robolectric.buildActivity(LoyaltyCardActivity.class).setup().get();
        assertEquals(View.GONE, expired.findViewById(R.id.actnbr_scan).getVisibility());
        assertEquals(View.GONE, expired.findViewById(R.id.actnbr_card).getVisibility());
        assertTrue(expired.findViewById(R.id.iv_loyalty_card_front).isShown());
    }
}
