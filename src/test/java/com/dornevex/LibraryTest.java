/*
 * Exercises the shared analytics, preferences, dialog, HTTP, text, view-finder, fragment and
 * media-player helpers, one behaviour per test, under Robolectric with native graphics so drawn
 * pixels and measured text bounds are real. Analytics tests either build and bind the service by
 * hand, or register its binder so an activity's bindService receives it. They then read results
 * back from each provider's recorded hits, events and calls. Counts are taken before an action and
 * compared after, so entries left by earlier calls do not matter. Dialog and binding steps idle
 * the main looper so posted callbacks and click handlers run before the checks.
 */
package com.dornevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.bugsense.trace.BugSenseHandler;
import com.dornevex.pages.StartupActivity;
import com.dornevex.stubserver.ShopTestRunner;
import com.dornevex.views.AlertDialogFragment;
import com.dornevex.views.LoadingScanFragment;
import com.dorririx.android.analytics.AnalyticsOptions;
import com.dorririx.android.analytics.AnalyticsOptions.OmniType;
import com.dorririx.android.analytics.AnalyticsService;
import com.dorririx.android.analytics.BaseTrackableActivity;
import com.dorririx.android.analytics.BaseTrackableDialogFragment;
import com.dorririx.android.analytics.BaseTrackableFragment;
import com.dorririx.android.utils.DialogUtils;
import com.dorririx.android.utils.HelperTextUtils;
import com.dorririx.android.utils.Http;
import com.dorririx.android.utils.PreferencesHelper;
import com.dorririx.android.utils.StateAwareMediaPlayer;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.zxing.client.android.camera.CameraManager;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ShopTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {

    /**
     * Turns every provider on. Each value it returns is read back by the tests: the BugSense key
     * after an activity binds, the Flurry session key, the Google tracker ID and 30-second
     * dispatch period, and the Omniture report suite, server, SSL and offline flags.
     */
    public static class AllOn extends AnalyticsOptions {
        @Override public boolean bugsenseEnabled() { return true; }
        @Override public String getBugSenseAPIKey() { return "bs-key"; }
        @Override public boolean flurryEnabled() { return true; }
        @Override public String getFlurryKey() { return "fl-key"; }
        @Override public boolean googleEnabled() { return true; }
        @Override public String getGoogleID() { return "UA-ALL"; }
        @Override public int getGoogleDispatchInterval() { return 30; }
        @Override public boolean omnitureEnabled() { return true; }
        @Override public boolean omniOfflineTrackingEnabled() { return true; }
        @Override public boolean omniDebugLogging() { return false; }
        @Override public boolean omniSSL() { return true; }
        @Override public boolean omniLifecycleTrackingEnabled() { return true; }
        @Override public String getOmnitureRSID() { return "rsid"; }
        @Override public String getOmnitureServer() { return "omni.example"; }
    }

    /**
     * Overrides only the Google settings; everything else keeps the AnalyticsOptions defaults. The
     * routing test shows those defaults leave Flurry and Omniture silent for a service built on
     * these options.
     */
    public static class GoogleOnly extends AnalyticsOptions {
        @Override public boolean googleEnabled() { return true; }
        @Override public String getGoogleID() { return "UA-ONLY"; }
        @Override public int getGoogleDispatchInterval() { return 10; }
    }

    /**
     * Concrete subclass fixing the options type, so Robolectric can build the service and the
     * tests can register its binder under this class's component name.
     */
    public static class AllOnService extends AnalyticsService<AllOn> {
    }

    /**
     * Same as AllOnService but tied to GoogleOnly, giving a second service whose Google tracker
     * has its own ID.
     */
    public static class GoogleOnlyService extends AnalyticsService<GoogleOnly> {
    }

    /**
     * Trackable activity wired to AllOn and AllOnService, counting how often the base class
     * reports a bound service.
     */
    public static class TrackActivity extends BaseTrackableActivity<Object, AllOn, AllOnService> {
        int boundCalls;

        public TrackActivity() {
            // Passes both classes to the base, which the tests show binding to the named service
            // while the activity is started.
            super(AllOn.class, AllOnService.class);
        }

        @Override
        public void onServiceBound() {
            // Rises once per connection: 1 after the first start and idle, and 2 after stopping,
            // starting again and idling.
            boundCalls++;
        }
    }

    /**
     * The shape saved by PreferencesHelper: a String, four boxed fields and a primitive. The
     * round-trip test expects the primitive to come back 0 though saved as 7, so only the String
     * and boxed fields carry values.
     */
    public static class Prefs {
        public String name;
        public Integer count;
        public Float ratio;
        public Long stamp;
        public Boolean flag;
        public int plain;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the tasks already queued on the main looper without moving its clock, which delivers
     * service-connection callbacks and posted click handlers.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Newest Google hit. List.get(-1) throws if the tracker has sent none, so call it only after
     * an action expected to send one.
     */
    private static Map<String, String> lastHit(Tracker tracker) {
        List<Map<String, String>> hits = tracker.getSentHits();
        return hits.get(hits.size() - 1);
    }

    /**
     * Newest Flurry event; like lastHit it needs at least one logged event.
     */
    private static FlurryAgent.LoggedEvent lastFlurry() {
        List<FlurryAgent.LoggedEvent> events = FlurryAgent.getLoggedEvents();
        return events.get(events.size() - 1);
    }

    /**
     * Omniture calls are read from the shared instance for the application, the same one the
     * service reports to in these tests.
     */
    private static ADMS_Measurement.TrackedCall lastOmni() {
        List<ADMS_Measurement.TrackedCall> calls = ADMS_Measurement.sharedInstance(app()).getTrackedCalls();
        return calls.get(calls.size() - 1);
    }

    /**
     * One service covering binding, a full event, a page view and unbinding, with each provider's
     * state checked at each step.
     */
    @Test
    public void analyticsServiceStartsTracksAndEndsEveryEnabledProvider() {
        // Built and bound by hand without an activity; onBind is what opens the provider sessions,
        // so the checks below read the state it left.
        AllOnService service = Robolectric.buildService(AllOnService.class).create().get();
        service.onBind(new Intent());
        Tracker tracker = GoogleAnalytics.getInstance(app()).getTracker("UA-ALL");
        ADMS_Measurement omni = ADMS_Measurement.sharedInstance(app());
        // The tracker is looked up by the ID AllOn returns. Its session-control field reads start
        // after binding and end after unbinding.
        assertEquals("start", tracker.get("&sc"));
        assertEquals(30, GAServiceManager.getInstance().getLocalDispatchPeriod());
        assertEquals("rsid", omni.getReportSuiteId());
        assertEquals("omni.example", omni.getTrackingServer());
        assertTrue(omni.isSSL() && omni.isOfflineTrackingEnabled());
        assertTrue(FlurryAgent.isSessionOpen());
        assertEquals("fl-key", FlurryAgent.getSessionKey());

        // Counts before the event so the check needs exactly one new hit, whatever was sent when
        // binding.
        int hits = tracker.getSentHits().size();
        HashMap<String, String> params = new HashMap<String, String>(Collections.singletonMap("k", "v"));
        Hashtable<String, Object> context = new Hashtable<String, Object>(Collections.singletonMap("c", 1));
        // One call feeds all three providers. Google gets category, action, label and value as an
        // event hit, with value 5 sent as the text 5. Flurry gets the event name and the parameter
        // map. Omniture gets index 3 mapped to its text in the eVars, plus the context data.
        service.trackEvent("cat", "act", "lbl", 5, "fev", params, OmniType.EVAR, 3, "ev3", context);
        assertEquals(hits + 1, tracker.getSentHits().size());
        Map<String, String> hit = lastHit(tracker);
        assertEquals(Arrays.asList("event", "cat", "act", "lbl", "5"),
                Arrays.asList(hit.get("&t"), hit.get("&ec"), hit.get("&ea"), hit.get("&el"), hit.get("&ev")));
        assertEquals("fev", lastFlurry().getName());
        assertEquals(params, lastFlurry().getParams());
        assertEquals(Collections.singletonMap(3, "ev3"), lastOmni().getEvars());
        assertEquals(Collections.singletonMap("c", 1), lastOmni().getContextData());

        // The user age goes to Flurry, which reports back 30.
        service.setSessionUserAge(30);
        assertEquals(30, FlurryAgent.getAge());
        // A page view is a Google appview hit whose screen-name field holds the path.
        service.trackPageView("/home");
        assertEquals("appview", lastHit(tracker).get("&t"));
        assertEquals("/home", lastHit(tracker).get("&cd"));

        int dispatches = GAServiceManager.getInstance().getDispatchCount();
        // Unbinding ends the Google session, triggers exactly one dispatch and closes the Flurry
        // session.
        service.onUnbind(new Intent());
        assertEquals("end", tracker.get("&sc"));
        assertEquals(dispatches + 1, GAServiceManager.getInstance().getDispatchCount());
        assertFalse(FlurryAgent.isSessionOpen());
    }

    /**
     * Each provider receives an event only when the call carries that provider's fields and its
     * options enable it; the checks compare each provider's count before and after.
     */
    @Test
    public void analyticsEventsReachOnlyProvidersWhoseRulesTheyMeet() {
        AllOnService service = Robolectric.buildService(AllOnService.class).create().get();
        service.onBind(new Intent());
        Tracker tracker = GoogleAnalytics.getInstance(app()).getTracker("UA-ALL");
        ADMS_Measurement omni = ADMS_Measurement.sharedInstance(app());
        int hits = tracker.getSentHits().size();
        int omniCalls = omni.getTrackedCalls().size();

        // No Google field, no Omniture index or text: Flurry alone.
        service.trackEvent("flurry-only");
        // An index of -1 and a null text are each refused by Omniture, as its unchanged call count
        // shows. The single-string call still reaches Flurry, with no parameters.
        service.trackEvent(OmniType.EVAR, -1, "no index", null);
        service.trackEvent(OmniType.EVAR, 2, null, null);
        assertEquals(hits, tracker.getSentHits().size());
        assertEquals(omniCalls, omni.getTrackedCalls().size());
        assertEquals("flurry-only", lastFlurry().getName());
        assertNull(lastFlurry().getParams());

        // EVAR, PROP and HIER each make one Omniture call, three in all. A PROP fills only the
        // props map, a HIER fills neither map, and Google still sees nothing.
        service.trackEvent(OmniType.EVAR, 3, "ev", null);
        service.trackEvent(OmniType.PROP, 4, "prop", null);
        assertEquals(Collections.singletonMap(4, "prop"), lastOmni().getProps());
        assertTrue(lastOmni().getEvars().isEmpty());
        service.trackEvent(OmniType.HIER, 5, "hier", null);
        assertEquals(omniCalls + 3, omni.getTrackedCalls().size());
        assertTrue(lastOmni().getEvars().isEmpty() && lastOmni().getProps().isEmpty());
        assertEquals(hits, tracker.getSentHits().size());

        // GoogleOnly leaves the other providers at their defaults. A full event plus a page view
        // give exactly two Google hits and no Flurry event, and the Omniture count stays at the
        // three made above.
        GoogleOnlyService googleOnly = Robolectric.buildService(GoogleOnlyService.class).create().get();
        googleOnly.onBind(new Intent());
        Tracker only = GoogleAnalytics.getInstance(app()).getTracker("UA-ONLY");
        int onlyHits = only.getSentHits().size();
        int flurryEvents = FlurryAgent.getLoggedEvents().size();
        googleOnly.trackEvent("c", "a", "l", 1, "fev", null, OmniType.EVAR, 1, "ev", null);
        googleOnly.trackPageView("/page");
        assertEquals(onlyHits + 2, only.getSentHits().size());
        assertEquals(flurryEvents, FlurryAgent.getLoggedEvents().size());
        assertEquals(omniCalls + 3, omni.getTrackedCalls().size());
    }

    /**
     * The three-argument event has no value, so the Google hit carries the action but no value
     * field at all rather than a zero.
     */
    @Test
    public void analyticsEventWithoutAValueSendsNoValueToGoogle() {
        AllOnService service = Robolectric.buildService(AllOnService.class).create().get();
        service.onBind(new Intent());
        Tracker tracker = GoogleAnalytics.getInstance(app()).getTracker("UA-ALL");
        service.trackEvent("cat", "act", "lbl");
        assertEquals("act", lastHit(tracker).get("&ea"));
        assertNull(lastHit(tracker).get("&ev"));
    }

    /**
     * Follows the activity through its lifecycle. It binds while started and tracks through the
     * bound service and through attached fragments. Omniture counts it only while resumed, it
     * unbinds on stop, and its events are dropped once the service is reported lost.
     */
    @Test
    public void trackableActivityBindsWhileStartedAndItsFragmentsForward() {
        AllOnService service = Robolectric.buildService(AllOnService.class).create().get();
        // Registers the binder so the activity's bindService for this component receives it.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AllOnService.class), service.onBind(new Intent()));
        ActivityController<TrackActivity> controller = Robolectric.buildActivity(TrackActivity.class).setup();
        TrackActivity activity = controller.get();
        // The connection callback is queued on the main looper; only after idling is
        // onServiceBound counted and the service reference set.
        idle();
        assertEquals(1, activity.boundCalls);
        assertTrue(activity.bound);
        assertSame(service, activity.analyticsService);
        // BugSense was given AllOn's key as part of the activity's set-up.
        assertEquals("bs-key", BugSenseHandler.getApiKey());
        ADMS_Measurement omni = ADMS_Measurement.sharedInstance(app());
        // Omniture counts the activity as running while it is resumed; pausing clears this.
        assertTrue(omni.isActivityRunning());

        Tracker tracker = GoogleAnalytics.getInstance(app()).getTracker("UA-ALL");
        activity.trackEvent("screen", "tap", "button", 2);
        assertEquals("tap", lastHit(tracker).get("&ea"));
        activity.trackPageView("/trackable");
        assertEquals("/trackable", lastHit(tracker).get("&cd"));

        BaseTrackableFragment fragment = new BaseTrackableFragment();
        BaseTrackableDialogFragment dialogFragment = new BaseTrackableDialogFragment();
        int flurryEvents = FlurryAgent.getLoggedEvents().size();
        // A fragment never attached has no activity to forward to, so its event is dropped without
        // a Flurry entry or an exception.
        new BaseTrackableFragment().trackEvent("detached");
        assertEquals(flurryEvents, FlurryAgent.getLoggedEvents().size());
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, "f").add(dialogFragment, "d").commit();
        // Runs the commit now so both fragments are attached before they track.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Fragments forward to the activity's service: the plain fragment's event reaches Flurry
        // and the dialog fragment's EVAR reaches Omniture at index 7.
        fragment.trackEvent("from-fragment");
        assertEquals("from-fragment", lastFlurry().getName());
        dialogFragment.trackEvent(OmniType.EVAR, 7, "from-dialog", null);
        assertEquals(Collections.singletonMap(7, "from-dialog"), lastOmni().getEvars());

        controller.pause();
        assertFalse(omni.isActivityRunning());
        // Stopping unbinds through the same connection object the activity bound with, which the
        // shadow records as unbound.
        controller.stop();
        assertFalse(activity.bound);
        assertTrue(shadowOf(app()).getUnboundServiceConnections().contains(activity.mConnection));

        // Android reports a lost service through onServiceDisconnected: later events are dropped.
        controller.start();
        // Starting again binds again, and idling delivers the second connection.
        idle();
        assertEquals(2, activity.boundCalls);
        // Delivered directly, as Android would on losing the service. The activity must then stop
        // sending, so the next event adds no Google hit.
        activity.mConnection.onServiceDisconnected(new ComponentName(app(), AllOnService.class));
        int hits = tracker.getSentHits().size();
        activity.trackEvent("after", "disconnect", "dropped");
        assertEquals(hits, tracker.getSentHits().size());
    }

    /**
     * Checks that stopping releases the binding in two cases: stop right after start, and stop
     * after the service was reported lost.
     */
    @Test
    public void trackableActivityUnbindsWhenStoppedBeforeConnectingOrAfterTheServiceIsLost() {
        AllOnService service = Robolectric.buildService(AllOnService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AllOnService.class), service.onBind(new Intent()));
        ActivityController<TrackActivity> controller = Robolectric.buildActivity(TrackActivity.class).create().start();
        TrackActivity activity = controller.get();
        // There is no idle between start and stop, so the queued connection callback has not been
        // delivered; the connection must still be gone from the bound list.
        controller.stop();
        assertFalse(shadowOf(app()).getBoundServiceConnections().contains(activity.mConnection));

        // Restarting binds again; the connection arrives on idle and is then reported lost before
        // stopping.
        controller.restart();
        idle();
        activity.mConnection.onServiceDisconnected(new ComponentName(app(), AllOnService.class));
        controller.stop();
        assertFalse(shadowOf(app()).getBoundServiceConnections().contains(activity.mConnection));
    }

    /**
     * Round trip through PreferencesHelper: save, load, then clear and load again.
     */
    @Test
    public void preferencesHelperSavesLoadsAndClearsBoxedFields() {
        // Init names the preferences file and the class whose fields are stored; it precedes every
        // save and load here.
        PreferencesHelper.init("library_prefs", Prefs.class);
        Prefs saved = new Prefs();
        saved.name = "Ann";
        saved.count = 3;
        saved.ratio = 1.5f;
        saved.stamp = 9L;
        saved.flag = true;
        saved.plain = 7;
        PreferencesHelper.savePreferences(app(), saved);

        Prefs loaded = PreferencesHelper.getPreferences(app());
        // The String and each boxed field come back as saved; the primitive comes back 0, not 7.
        assertEquals(Arrays.<Object>asList("Ann", 3, 1.5f, 9L, true, 0),
                Arrays.<Object>asList(loaded.name, loaded.count, loaded.ratio, loaded.stamp, loaded.flag, loaded.plain));

        PreferencesHelper.clearPreferences(app());
        Prefs cleared = PreferencesHelper.getPreferences(app());
        // After clearing, loading gives empty or zero values rather than nulls: empty text, 0, 0f,
        // 0L and false.
        assertEquals(Arrays.<Object>asList("", 0, 0f, 0L, false),
                Arrays.<Object>asList(cleared.name, cleared.count, cleared.ratio, cleared.stamp, cleared.flag));
    }

    /**
     * Saving must cope with boxed fields still null: they load back as the same zero values as
     * after a clear.
     */
    @Test
    public void preferencesHelperSavesAnObjectWhoseBoxedFieldsAreStillNull() {
        PreferencesHelper.init("library_prefs", Prefs.class);
        Prefs fresh = new Prefs();
        fresh.name = "Bo";
        PreferencesHelper.savePreferences(app(), fresh);
        Prefs loaded = PreferencesHelper.getPreferences(app());
        assertEquals(Arrays.<Object>asList("Bo", 0, 0f, 0L, false),
                Arrays.<Object>asList(loaded.name, loaded.count, loaded.ratio, loaded.stamp, loaded.flag));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Checks that the button is on screen before pressing it, then idles so what the click posts
     * runs before the caller's checks.
     */
    private static void click(AlertDialog dialog, int which) {
        assertTrue(dialog.getButton(which).isShown());
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * Four DialogUtils forms: two buttons with text, one neutral button from resource IDs, a plain
     * message with a default OK, and resource IDs with no buttons shown.
     */
    @Test
    public void dialogUtilsShowEachFormAndRunThePressedButtonsAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> ran = new ArrayList<String>();
        DialogUtils.showDialog(activity, "Title", "Message", R.string.yes, () -> ran.add("yes"), R.string.no, () -> ran.add("no"));
        AlertDialog dialog = latestDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Pressing the negative button runs only its action and dismisses the dialog.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Collections.singletonList("no"), ran);
        assertFalse(dialog.isShowing());

        DialogUtils.showDialog(activity, R.string.signup_whoops, R.string.signup_warning, R.string.ok, () -> ran.add("neutral"));
        dialog = latestDialog();
        assertEquals(activity.getString(R.string.signup_whoops), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.signup_warning), shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("no", "neutral"), ran);

        // Without buttons given, this form adds a positive button labelled OK that just closes the
        // dialog.
        DialogUtils.showDialog(activity, "Plain", "Only OK");
        dialog = latestDialog();
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        // The resource-ID form without buttons shows neither a positive nor a neutral button and
        // stays open.
        DialogUtils.showDialog(activity, R.string.signup_whoops, R.string.signup_warning);
        dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
    }

    /**
     * Only one singleton dialog is open at a time: showing another dismisses the current one, and
     * getAlertDialogInstance returns the newest.
     */
    @Test
    public void singletonDialogReplacesTheOneStillShowing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> ran = new ArrayList<String>();
        DialogUtils.showSingletonDialog(activity, R.string.signup_whoops, R.string.signup_warning, R.string.ok, () -> ran.add("first"));
        AlertDialog first = DialogUtils.getAlertDialogInstance();
        assertTrue(first.isShowing());
        assertSame(first, latestDialog());

        // Its negative action is null; pressing the positive button runs only the yes action.
        DialogUtils.showSingletonDialog(activity, "Second", "Replaces", R.string.yes, () -> ran.add("yes"), R.string.no, null);
        AlertDialog second = DialogUtils.getAlertDialogInstance();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertEquals("Second", shadowOf(second).getTitle().toString());
        click(second, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("yes"), ran);

        // Here the positive action is null and the negative one runs. The list ends yes, no, ok,
        // one entry per pressed button.
        DialogUtils.showSingletonDialog(activity, R.string.signup_whoops, R.string.signup_warning, R.string.yes, null, R.string.no, () -> ran.add("no"));
        click(DialogUtils.getAlertDialogInstance(), AlertDialog.BUTTON_NEGATIVE);
        DialogUtils.showSingletonDialog(activity, "Last", "Neutral", R.string.ok, () -> ran.add("ok"));
        click(DialogUtils.getAlertDialogInstance(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("yes", "no", "ok"), ran);
    }

    /**
     * Covers URL parameter merging, stream reading and the offline check.
     */
    @Test
    public void httpMergesUrlParametersReadsStreamsAndSeesTheNetwork() throws Exception {
        // An existing query gets the new pair after an ampersand, with the space encoded as a
        // plus. A URL without a query gets a question mark, and an empty URL yields just the query
        // part.
        assertEquals("http://shop.example/p?a=1&b=2&c=x+y", Http.addUrlParameters("http://shop.example/p?a=1&b=2",
                Collections.singletonList(new BasicNameValuePair("c", "x y")), "UTF-8"));
        assertEquals("http://shop.example/p?c=3", Http.addUrlParameters("http://shop.example/p",
                Collections.singletonList(new BasicNameValuePair("c", "3")), "UTF-8"));
        assertEquals("?c=3", Http.addUrlParameters("", Collections.singletonList(new BasicNameValuePair("c", "3")), "UTF-8"));

        // Reading joins lines without their line breaks, so two lines come back run together.
        assertEquals("line oneline two", Http.inputStreamToString(new ByteArrayInputStream("line one\nline two\n".getBytes())).toString());

        assertFalse(Http.isOffline(app()));
        // With no active network info reported, isOffline turns true.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(Http.isOffline(app()));
    }

    @Test
    public void helperTextUtilsFormatValidateAndFitText() {
        // Reformats between the two patterns, with day and month swapping places. Text that does
        // not parse gives an empty string.
        assertEquals("05/03/2014 13:45", HelperTextUtils.getFormattedDateString("2014-03-05 13:45", "yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm"));
        assertEquals("", HelperTextUtils.getFormattedDateString("not a date", "yyyy-MM-dd", "dd/MM/yyyy"));
        // Grouping and two fixed decimals: 1234.5 becomes 1,234.50.
        assertEquals("1,234.50", HelperTextUtils.formatNumber(1234.5, "#,##0.00"));

        // A null or empty domain list accepts any well-formed address. A list requires the
        // address's domain to be in it, and a malformed address fails either way.
        assertTrue(HelperTextUtils.validateEmail("ann@shop.example", null));
        assertTrue(HelperTextUtils.validateEmail("ann@shop.example", new String[0]));
        assertTrue(HelperTextUtils.validateEmail("ann@shop.example", new String[]{"other.example", "shop.example"}));
        assertFalse(HelperTextUtils.validateEmail("ann@other.org", new String[]{"shop.example"}));
        assertFalse(HelperTextUtils.validateEmail("not an e-mail", null));

        Paint paint = new Paint();
        Rect bounds = new Rect();
        // Text that already fits at the maximum gets the maximum, 40, back.
        assertEquals(40f, HelperTextUtils.findLargestTextSize(paint, "Hi", 1000, 1000, 40), 0f);
        // Limited to 100 pixels wide, the result fits while 2 more no longer does, so it is within
        // 2 of the largest fitting size.
        float size = HelperTextUtils.findLargestTextSize(paint, "Hello world", 100, 1000, 80);
        paint.setTextSize(size);
        paint.getTextBounds("Hello world", 0, 11, bounds);
        assertTrue(size > 0 && bounds.width() < 100);
        paint.setTextSize(size + 2);
        paint.getTextBounds("Hello world", 0, 11, bounds);
        assertTrue(bounds.width() >= 100);
        // Zero available width gives 0, and a negative maximum size throws
        // IllegalArgumentException.
        assertEquals(0f, HelperTextUtils.findLargestTextSize(paint, "Hi", 0, 10, 40), 0f);
        try {
            HelperTextUtils.findLargestTextSize(paint, "Hi", 10, 10, -1);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // Multiline version with a 100 by 60 pixel area, a maximum of 80 and at most two lines.
        // The result is checked by laying out the text at that size with the same width and
        // alignment.
        float multi = HelperTextUtils.findLargestMultilineTextSize(paint, "one two three four five", 100, 60, 80, Layout.Alignment.ALIGN_NORMAL, 2);
        TextPaint textPaint = new TextPaint(paint);
        textPaint.setTextSize(multi);
        StaticLayout layout = new StaticLayout("one two three four five", textPaint, 100, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        assertTrue(multi > 0 && multi < 80 && layout.getLineCount() <= 2 && layout.getHeight() < 60);
    }

    /**
     * The finder draws red corners only between onCameraManagerStarted and onCameraManagerStopped.
     */
    @Test
    public void viewFinderDrawsRedCornersAroundTheFramingRectOnlyWhileStarted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CaptureViewFinder finder = new CaptureViewFinder(activity);
        CameraManager manager = new CameraManager(activity);
        // The framing rectangle comes from a CameraManager made on the activity, the same manager
        // passed to the finder.
        Rect rect = manager.getFramingRect();
        int red = activity.getResources().getColor(R.color.red);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;

        finder.onCameraManagerStarted(manager);
        // Bitmap the size of the display, starting fully transparent, so untouched pixels read 0.
        Bitmap drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        finder.onDraw(new Canvas(drawn));
        // Eight points 10 pixels in from each corner along both edges must be red. The centre and
        // the midpoints of the left and top edges stay clear, so only corners are drawn.
        for (int[] p : new int[][]{{rect.left, rect.top + 10}, {rect.left + 10, rect.top}, {rect.right, rect.top + 10},
                {rect.right - 10, rect.top}, {rect.left, rect.bottom - 10}, {rect.left + 10, rect.bottom},
                {rect.right, rect.bottom - 10}, {rect.right - 10, rect.bottom}}) {
            assertEquals(red, drawn.getPixel(p[0], p[1]));
        }
        assertEquals(0, drawn.getPixel(rect.centerX(), rect.centerY()));
        assertEquals(0, drawn.getPixel(rect.left, rect.centerY()));
        assertEquals(0, drawn.getPixel(rect.centerX(), rect.top));

        finder.onCameraManagerStopped(manager);
        Bitmap stopped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        finder.onDraw(new Canvas(stopped));
        // After stopping, a fresh draw leaves even a corner point clear.
        assertEquals(0, stopped.getPixel(rect.left, rect.top + 10));
    }

    @Test
    public void loadingFragmentAndAlertDialogFragmentShowInTheirHost() {
        // The host is StartupActivity, so the fragments get its resources and default typeface.
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        FragmentManager manager = activity.getSupportFragmentManager();
        LoadingScanFragment loading = new LoadingScanFragment();
        // Added into the content view so the fragment's view is laid out and shown; its only
        // visible text is the loading_scan string.
        manager.beginTransaction().add(android.R.id.content, loading).commit();
        manager.executePendingTransactions();
        List<String> texts = new ArrayList<String>();
        Host.visibleTexts(loading.getView(), texts);
        assertEquals(Collections.singletonList(activity.getString(R.string.loading_scan)), texts);

        // Message-only form: cancelable, with one neutral button that dismisses it.
        AlertDialogFragment.newInstance("Plain message").show(manager, "plain");
        manager.executePendingTransactions();
        AlertDialog dialog = latestDialog();
        assertEquals("Plain message", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(dialog.isShowing());

        List<Integer> pressed = new ArrayList<Integer>();
        // Titled form with a listener. The HTML title shows as plain text, the dialog can't be
        // cancelled, the neutral button reads OK and the listener gets BUTTON_NEUTRAL.
        AlertDialogFragment.newInstance("With title", "<b>Title</b>", true, false, (d, which) -> pressed.add(which)).show(manager, "titled");
        manager.executePendingTransactions();
        dialog = latestDialog();
        // The title view's ID is looked up by name because it is not in the public android.R.id
        // set.
        int titleId = activity.getResources().getIdentifier("alertTitle", "id", "android");
        assertEquals("Title", ((TextView) dialog.findViewById(titleId)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Idles first, so a typeface applied by a posted task is in place before the checks.
        idle();
        assertSame(activity.getDefaultTypeface(), ((TextView) dialog.findViewById(titleId)).getTypeface());
        assertSame(activity.getDefaultTypeface(), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getTypeface());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Collections.singletonList(DialogInterface.BUTTON_NEUTRAL), pressed);

        TextView custom = new TextView(activity);
        custom.setText("Custom view");
        // Custom-view form: the view is shown with the default typeface, and with false no neutral
        // button appears.
        AlertDialogFragment.newInstance(custom, false).show(manager, "custom");
        manager.executePendingTransactions();
        dialog = latestDialog();
        assertTrue(custom.isShown());
        assertSame(activity.getDefaultTypeface(), custom.getTypeface());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
    }

    /**
     * Walks StateAwareMediaPlayer through its states, checking after each which calls it allows.
     */
    @Test
    public void stateAwarePlayerKnowsWhatEachStateAllows() throws Exception {
        // Registers the bundled videos as one second long, so the player can open one and
        // completes after a second.
        Host.addVideos();
        Context app = RuntimeEnvironment.getApplication();
        StateAwareMediaPlayer player = new StateAwareMediaPlayer();
        List<String> heard = new ArrayList<String>();
        player.setOnCompletionListener(mp -> heard.add("completed"));
        player.setOnErrorListener((mp, what, extra) -> heard.add("error " + what));
        assertFalse(player.canStop());
        player.setDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.discountintro));
        assertEquals(StateAwareMediaPlayer.MediaPlayerState.INITIALIZED, player.getState());
        assertFalse(player.canStart() || player.canStop());
        // Preparing is asynchronous: stop is still refused until the looper delivers the prepared
        // callback.
        player.prepareAsync();
        assertFalse(player.canStop());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StateAwareMediaPlayer.MediaPlayerState.PREPARED, player.getState());
        assertTrue(player.canStart() && player.canStop());
        player.start();
        // 1100 ms passes the 1000 ms duration, so playback completes and the completion listener
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(StateAwareMediaPlayer.MediaPlayerState.COMPLETED, player.getState());
        assertTrue(player.canStop());
        // The error moves the player from COMPLETED to ERROR, where start and stop are refused.
        // Both listeners set earlier still heard their events, the error with code 1.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(StateAwareMediaPlayer.MediaPlayerState.ERROR, player.getState());
        assertFalse(player.canStart() || player.canStop());
        assertEquals(Arrays.asList("completed", "error 1"), heard);
        // Once released, stop is refused.
        player.release();
        assertFalse(player.canStop());
    }

    /**
     * ERROR stays until release, and a failed setDataSource leaves the player IDLE and unable to
     * prepare.
     */
    @Test
    public void stateAwarePlayerKeepsErrorAndRefusesAReleasedOrUnopenedPlayer() throws Exception {
        Host.addVideos();
        StateAwareMediaPlayer player = new StateAwareMediaPlayer();
        player.setDataSource(app(), Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.discountintro));
        player.prepareAsync();
        idle();
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(StateAwareMediaPlayer.MediaPlayerState.ERROR, player.getState());
        assertFalse(player.canStart() || player.canStop());
        player.release();
        assertFalse(player.canGetIsPlaying());

        // Makes setDataSource on this path throw IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/missing.mp4"), new IOException("missing"));
        StateAwareMediaPlayer unopened = new StateAwareMediaPlayer();
        try {
            unopened.setDataSource("/missing.mp4");
            fail();
        } catch (IOException expected) {
        }
        // The failed call leaves the state unchanged.
        assertEquals(StateAwareMediaPlayer.MediaPlayerState.IDLE, unopened.getState());
        assertFalse(unopened.canPrepare());
    }
}
