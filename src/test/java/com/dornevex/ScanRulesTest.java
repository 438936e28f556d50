/*
 * Checks rules of the scan, discount and card screens under ShopTestRunner, which points the app
 * at the test shop server in ShopTestRunner.SERVER. The target download keeps only versions newer
 * than those stored, and the scan screen merges them into the stored list by name. Util's Code 93
 * check characters and bitmap must match the standard weights and bar table. RFC 3339 end dates
 * must give the same instant in any default zone. The gauge must format each value type, and the
 * card must show the tier's image. Tests share app state through Century21Application and the
 * ScanJobsTest helpers.
 */
package com.dornevex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.dornevex.net.json.replies.Coupon;
import com.dornevex.net.json.replies.ImageTarget;
import com.dornevex.pages.ImageTargetDownloadService;
import com.dornevex.pages.LoyaltyCardActivity;
import com.dornevex.pages.ScanActivity;
import com.dornevex.pages.discount.DiscountActivity;
import com.dornevex.pages.discount.DiscountGaugeView;
import com.dornevex.stubserver.ShopServer;
import com.dornevex.stubserver.ShopTestRunner;
import com.google.gson.Gson;
import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the scan, discount and card jobs rest on.
 */
@RunWith(ShopTestRunner.class)
public class ScanRulesTest {

    /**
     * Clears animations left by an earlier test so a gauge animation started in one test doesn't
     * run on into the next.
     */
    @Before
    public void freshAnimations() {
        ValueAnimator.clearAllAnimations();
    }

    static ImageTarget[] targets(String json) {
        // Gson's fromJson reads leniently, which is why the tests can write names and values
        // without quotes.
        return new Gson().fromJson(json, ImageTarget[].class);
    }

    @Test
    public void onlyNewerTargetsAreDownloadedAndTheScanMergesThemByName() throws Exception {
        // The server offers catalogue at version 7, one above the stored 6, and the asserts below
        // expect catalogue as the only update.
        ShopTestRunner.SERVER.setTarget("catalogue", 7);
        Century21Application app = Century21Application.getInstance();
        app.saveImageTargets(targets("[{name:kept,version:1},{name:storefront,version:1},{name:poster,version:5},{name:catalogue,version:6}]"));
        ImageTargetDownloadService service = Host.bindDownloadService();
        // The service gets the stored list to compare versions against before it starts.
        service.setExisting(app.getImageTargets());
        service.start();
        // idleUntil reports whether the condition came true, so a timeout fails here rather than
        // later.
        assertTrue(Host.idleUntil(() -> service.getUpdatedTargets().length > 0 && service.isDone()));
        assertEquals(1, service.getUpdatedTargets().length);
        assertEquals("catalogue", service.getUpdatedTargets()[0].getImageTarget().getName());

        // The stored list is read only after the scan fragment is in scan_container, so the scan
        // screen has opened before the merge is checked.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> scan.getSupportFragmentManager().findFragmentById(R.id.scan_container) != null));
        // Name-to-version pairs make the check ignore order: catalogue goes from 6 to 7 and the
        // other three keep their versions.
        Map<String, Integer> stored = new HashMap<String, Integer>();
        for (ImageTarget target : app.getImageTargets()) {
            stored.put(target.getName(), target.getVersion());
        }
        Map<String, Integer> expected = new HashMap<String, Integer>();
        expected.put("kept", 1);
        expected.put("storefront", 1);
        expected.put("poster", 5);
        expected.put("catalogue", 7);
        assertEquals(expected, stored);
        // Only catalogue's two files are expected; File.list gives no fixed order, hence the sort.
        assertEquals(Arrays.asList("catalogue.dat", "catalogue.xml"), sorted(scan.getFilesDir().list()));
        // The .dat bytes on disk must equal what the server serves for catalogue.
        assertArrayEquals(ShopServer.targetDat("catalogue"), Files.readAllBytes(new File(scan.getFilesDir(), "catalogue.dat").toPath()));
    }

    private static List<String> sorted(String[] names) {
        // Copies first so sorting leaves the given array as it was.
        List<String> list = new ArrayList<String>(Arrays.asList(names));
        java.util.Collections.sort(list);
        return list;
    }

    /** Code 93 check characters: weights 1..20 (C) and 1..15 (K) from the right, sum mod 47. */
    private static char check(String data, int cycle) {
        // A character's index here is its Code 93 value; the last four letters hold values 43 to
        // 46.
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd";
        int sum = 0;
        for (int i = 0; i < data.length(); i++) {
            // Weights run from the rightmost character and restart after cycle: with cycle 20, the
            // 21st character from the right weighs 1 again.
            sum += alphabet.indexOf(data.charAt(data.length() - 1 - i)) * (i % cycle + 1);
        }
        return alphabet.charAt(sum % 47);
    }

    @Test
    public void theCheckCharactersFollowTheCode93Weights() {
        // Worked value: TEST93 from the right gives 3·1+9·2+29·3+28·4+14·5+29·6 = 464, and 464 mod
        // 47 = 41, which is '+'. K over TEST93+ gives 617, and 617 mod 47 = 6.
        assertEquals('+', Util.generateCheckSumC("TEST93"));
        assertEquals('6', Util.generateCheckSumK("TEST93+"));
        // The codes cover digits alone, the special symbols with a space, and a 53-character
        // string long enough for both weight cycles to wrap.
        String[] codes = {"900000007919", "CODE 93-$/+%.", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%0123456789"};
        for (String code : codes) {
            char c = Util.generateCheckSumC(code);
            assertEquals(code, check(code, 20), c);
            // K is taken over the data followed by its C character, the order in which they appear
            // in the symbol.
            assertEquals(code, check(code + c, 15), Util.generateCheckSumK(code + c));
        }
    }

    @Test
    public void theBitmapHasTheCode93BarsOfEachCharacterAndTheTerminationBar() throws Exception {
        // Bar (1) and space (0) modules from the Code 93 table.
        Map<Character, String> bars = new HashMap<Character, String>();
        // Each character is nine modules, opening with a bar and closing with a space.
        bars.put('*', "101011110");
        bars.put('T', "110100110");
        bars.put('E', "110010010");
        bars.put('S', "110101100");
        bars.put('9', "100001010");
        bars.put('3', "101000010");
        bars.put('+', "101110110");
        bars.put('6', "100100010");
        // Start *, data TEST93, the checks + and 6 worked out in the test above, then stop *.
        String symbol = "*TEST93+6*";
        StringBuilder expected = new StringBuilder();
        for (char c : symbol.toCharArray()) {
            expected.append(bars.get(c));
        }
        // Code 93 ends with one termination bar after the stop character, so the row is 10·9+1 =
        // 91 modules.
        expected.append('1');

        Bitmap bitmap = Util.encodeAsBitmap(symbol);
        // The top and bottom rows must match, so bars span the full height, and the bitmap must be
        // one pixel wide per module.
        for (int y : new int[]{0, bitmap.getHeight() - 1}) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < bitmap.getWidth(); x++) {
                row.append(bitmap.getPixel(x, y) == Color.BLACK ? '1' : '0');
            }
            assertEquals(expected.toString(), row.toString());
        }

        // Every plain character, with its checks, as a Code 93 reader reads it.
        String all = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
        // The full 43-character plain set must come back from a Code 93 reader with the check
        // characters dropped.
        char c = Util.generateCheckSumC(all);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // The stars are added here because encodeAsBitmap draws just the characters it is given,
        // as the symbol above shows.
        view.setImageBitmap(Util.encodeAsBitmap("*" + all + c + Util.generateCheckSumK(all + c) + "*"));
        assertEquals(all, ScanJobsTest.barcode(view));
    }

    @Test
    public void endDatesAreReadInTheirOwnZoneWhateverTheDevicesZone() throws Exception {
        // Toronto's nonzero offset would shift the result if the parser used the device zone;
        // finally restores the zone for later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
        try {
            long end = Instant.parse("2030-01-02T15:04:05Z").toEpochMilli();
            assertEquals(end, Util.parseRFC3339Date("2030-01-02T15:04:05Z").getTime());
            // 10:04:05 at -05:00 and 17:04:05 at +02:00 both name 15:04:05 UTC.
            assertEquals(end, Util.parseRFC3339Date("2030-01-02T10:04:05-05:00").getTime());
            assertEquals(end, Util.parseRFC3339Date("2030-01-02T17:04:05+02:00").getTime());
            // a fraction past milliseconds is cut, not read as so many milliseconds
            assertEquals(end + 123, Util.parseRFC3339Date("2030-01-02T15:04:05.123456Z").getTime());
            // The cut also holds with a negative offset.
            assertEquals(end + 123, Util.parseRFC3339Date("2030-01-02T10:04:05.123456-05:00").getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theGaugeWritesEachValueTypeInItsFormat() {
        // signIn takes the account's tier, as in the card test below.
        ScanJobsTest.signIn("red");
        Intent intent = new Intent().putExtra("ARG_Coupon", ScanJobsTest.COUPON).putExtra("ARG_PrevCoupon", true);
        DiscountActivity discount = Robolectric.buildActivity(DiscountActivity.class, intent).setup().get();
        // Each case holds a value type, a value and the expected first line; OTHER falls back to
        // the percent format, and FREE_ITEM shows no number.
        String[][] cases = {{"PERCENT_OFF", "15", "15% OFF"}, {"AMOUNT_OFF", "10", "$10 OFF"}, {"FREE_ITEM", "0", "FREE"}, {"OTHER", "5", "5% OFF"}};
        for (String[] c : cases) {
            // A fresh gauge for each case, measured and laid out at 600×600 so it has a size to
            // draw at.
            DiscountGaugeView gauge = new DiscountGaugeView(discount);
            gauge.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            gauge.layout(0, 0, 600, 600);
            gauge.setCoupon(new Gson().fromJson("{title:'Tote bag',valueType:" + c[0] + ",value:" + c[1] + ",endDate:'2030-01-02T15:04:05Z'}", Coupon.class));
            gauge.enterDiscountShowMode();
            // drawn gives the text lines in drawing order: the value line, the title in upper
            // case, VALID with the end date as ScanJobsTest.END writes it, and the one-time-use
            // note.
            assertEquals(Arrays.asList(c[2], "TOTE BAG", "VALID " + ScanJobsTest.END, "One Time Use Only"), ScanJobsTest.drawn(gauge));
        }
    }

    @Test
    public void theCardFrontShowsTheImageOfTheAccountsTier() {
        // HashMap order is unspecified, so the tiers run in any order and each sign-in must
        // replace the one before.
        Map<String, Integer> images = new HashMap<String, Integer>();
        images.put("red", R.drawable.img_card_red);
        images.put("black", R.drawable.img_card_black);
        images.put("silver", R.drawable.img_card_silver);
        for (Map.Entry<String, Integer> tier : images.entrySet()) {
            ScanJobsTest.signIn(tier.getKey());
            LoyaltyCardActivity card = Robolectric.buildActivity(LoyaltyCardActivity.class).setup().get();
            ImageView front = card.findViewById(R.id.iv_loyalty_card_front);
            // getCreatedFromResId is Robolectric's record of the resource the drawable was loaded
            // from.
            assertEquals(tier.getKey(), (int) tier.getValue(), shadowOf(front.getDrawable()).getCreatedFromResId());
        }
        // An upper-case tier set on the live card must still give the red image, so the match
        // ignores case.
        Century21Application.getInstance().getLoyaltyCard().tier = "RED";
        LoyaltyCardActivity upper = Robolectric.buildActivity(LoyaltyCardActivity.class).setup().get();
        ImageView front = upper.findViewById(R.id.iv_loyalty_card_front);
        assertEquals(R.drawable.img_card_red, shadowOf(front.getDrawable()).getCreatedFromResId());
        assertFalse(Century21Application.getInstance().isFirstTimeExpired());
    }
}
