/*
 * A bound Android service that sends analytics calls to Google Analytics, Omniture and Flurry, as
 * chosen by an AnalyticsOptions subclass. onCreate builds the options object from the generic type
 * argument, and onBind sets up trackers for each enabled backend. The many trackEvent overloads
 * all reach one ten-argument method, which sends to every enabled backend whose fields are
 * supplied. onUnbind ends the Google and Flurry sessions. Tracking calls depend on onBind having
 * run, because the tracker fields are set only in initializeTrackers.
 */
package com.dorririx.android.analytics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.dorririx.android.utils.Logger;

import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.Hashtable;

public class AnalyticsService<T extends AnalyticsOptions> extends Service {
    private static final String TAG="AnalyticsService";
    private Tracker googleTracker;
    private ADMS_Measurement omniture;
    private T options;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The type argument is readable only when a subclass fixes it, e.g. class S extends
            // AnalyticsService<MyOptions>: the generic superclass is then
            // AnalyticsService<MyOptions>, and argument 0 is MyOptions. Without such a subclass,
            // getGenericSuperclass returns a plain Class and this cast throws.
            ParameterizedType pt = (ParameterizedType) this.getClass().getGenericSuperclass();
            Class constantsClass = (Class)pt.getActualTypeArguments()[0];
            // newInstance needs a public no-argument constructor on the options class.
            this.options = (T)constantsClass.newInstance();
            log(TAG, "Instantiated with constants type " + constantsClass.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public T getOptions(){
        return this.options;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Trackers are set up again on each bind, so each bind/unbind pair forms one Google and
        // Flurry session.
        initializeTrackers();
        return mBinder;
    }

    public void initializeTrackers(){
        if (options.googleEnabled()) {
            googleTracker = GoogleAnalytics.getInstance(getBaseContext()).getTracker(options.getGoogleID());
            // The "&sc" session-control field set to "start" makes the next Google hit open a new
            // session.
            googleTracker.set("&sc", "start");
            GAServiceManager.getInstance().setLocalDispatchPeriod(options.getGoogleDispatchInterval());
            log(TAG, "STARTED NEW Google ANALYTICS SESSION");
        }
        if (options.omnitureEnabled()) {
            omniture = ADMS_Measurement.sharedInstance(getBaseContext());
            omniture.configureMeasurement(options.getOmnitureRSID(), options.getOmnitureServer());
            omniture.setOfflineTrackingEnabled(options.omniOfflineTrackingEnabled());
            omniture.setDebugLogging(options.omniDebugLogging());
            omniture.setSSL(options.omniSSL());
            log(TAG, "STARTED NEW Omniture TRACKING SESSION");
        }
        if (options.flurryEnabled()) {
            FlurryAgent.onStartSession(getBaseContext(), options.getFlurryKey());
            log(TAG, "STARTED NEW Flurry TRACKING SESSION");
        }
    }
    /**
     * The age reaches Flurry only.
     */
    public void setSessionUserAge(int age){
        if (options.flurryEnabled())
            FlurryAgent.setAge(age);
        if (options.googleEnabled()) {
        }
        if (options.omnitureEnabled()) {
        }
    }
    /**
     * Both checks run on each call; omniture is assigned only in initializeTrackers, so this call
     * must come after binding.
     */
    public void omniTrackActivity(Context context){
        if (options.omnitureEnabled() && options.omniLifecycleTrackingEnabled())
            omniture.startActivity(context);
    }
    public void omniEndActivity(){
        if (options.omnitureEnabled() && options.omniLifecycleTrackingEnabled())
            omniture.stopActivity();
    }
    /**
     * The screen name is set on the tracker itself, so later hits keep it until it is set again.
     */
    public void trackPageView(String url){
        if (options.googleEnabled()) {
            googleTracker.set("&cd", url);
            googleTracker.send(MapBuilder.createAppView().build());
        }
    }

    /**
     * Each overload fills the fields of the backends it does not address with null or -1, which
     * the full method treats as not supplied.
     */
    public void trackEvent(String category, String action, String label, long value){
        trackEvent(category, action, label, value, null, null, null, -1, null, null);
    }
    public void trackEvent(String category, String action, String label){
        trackEvent(category, action, label, -1);
    }
    public void trackEvent(AnalyticsOptions.OmniType omnitureType, int omnitureIndex, String omnitureText, Hashtable<String, Object> oContextData){
        trackEvent(null, null, null, -1, null, null, omnitureType, omnitureIndex, omnitureText, oContextData);
    }
    public void trackEvent(String flurryEventName){
        trackEvent(null, null, null, -1, flurryEventName, null, null, -1, null, null);
    }
    public void trackEvent(String flurryEventName, HashMap<String, String> params){
        trackEvent(null, null, null, -1, flurryEventName, params, null, -1, null, null);
    }
    public void trackEvent(String flurryEventName, HashMap<String, String> params, AnalyticsOptions.OmniType omnitureType, int omnitureIndex, String omnitureText, Hashtable<String, Object> oContextData){
        trackEvent(null, null, null, -1, flurryEventName, params, omnitureType, omnitureIndex, omnitureText, oContextData);
    }
    public void trackEvent(String category, String action, String label, long value, String flurryEventName, HashMap<String, String> params){
        trackEvent(category, action, label, value, flurryEventName, params, null, -1, null, null);
    }
    public void trackEvent(String category, String action, String label, long value, AnalyticsOptions.OmniType omnitureType, int omnitureIndex, String omnitureText, Hashtable<String, Object> oContextData){
        trackEvent(category, action, label, value, null, null, omnitureType, omnitureIndex, omnitureText, oContextData);
    }
    /**
     * Each backend is tested on its own, so a single call can send to all three.
     */
    public void trackEvent(String category, String action, String label, long value, String flurryEventName, HashMap<String, String> params, AnalyticsOptions.OmniType omnitureType, int omnitureIndex, String omnitureText, Hashtable<String, Object> oContextData){
        // Google sends when any field is supplied, so value -1 cannot be sent alone: it is read as
        // absent, and the event then carries no value.
        if (options.googleEnabled() && (category != null || action != null || label != null || value != -1)) {
            log(TAG, "Tracking a Google analytics event: "+category+"//"+action+"//"+label+"//"+value);
            // For example, value 5 is sent as 5L, while value -1 is sent as null.
            googleTracker.send(MapBuilder.createEvent(category, action, label, value == -1 ? null : value).build());
        }

        // Flurry needs only an event name; the version with params is used only when params is not
        // null.
        if (options.flurryEnabled() && flurryEventName != null) {
            log(TAG, "Tracking a Flurry analytics event: " + flurryEventName);
            if (params == null)
                FlurryAgent.logEvent(flurryEventName);
            else
                FlurryAgent.logEvent(flurryEventName, params);
        }

        // Omniture needs both an index other than -1 and non-null text; the type alone does not
        // decide whether track runs.
        if (options.omnitureEnabled() && omnitureIndex != -1 && omnitureText != null){
            log(TAG, "Tracking an Omniture analytics event: " + omnitureType + omnitureIndex + ":" + omnitureText);
            // Clearing first keeps eVars and props from an earlier event out of this hit.
            omniture.clearVars();
            if (omnitureType == AnalyticsOptions.OmniType.EVAR)
                omniture.setEvar(omnitureIndex, omnitureText);
            else if (omnitureType == AnalyticsOptions.OmniType.PROP)
                omniture.setProp(omnitureIndex, omnitureText);
            if (oContextData != null)
                omniture.track(oContextData);
            else
                omniture.track();
        }
    }
    @Override
    public boolean onUnbind(Intent intent) {
        if (options.googleEnabled()) {
            // "end" closes the Google session, and dispatchLocalHits sends the queued hits now
            // instead of waiting for the dispatch period.
            googleTracker.set("&sc", "end");
            GAServiceManager.getInstance().dispatchLocalHits();
        }
        if (options.flurryEnabled())
            FlurryAgent.onEndSession(getBaseContext());
        log(TAG, "FINISHING SESSION AND UNBINDING SERVICE");
        return super.onUnbind(intent);
    }

    public void log(String msg){
        log(null, msg);
    } //this is just a shortcut
    /**
     * Output appears only when options.logTracking() is true; a null tag uses Logger's tag-less
     * debug overload.
     */
    public void log(String tag, String msg) {
        if (options.logTracking()) {
            if (tag != null)
                Logger.debug(tag, "**** !!!! " + msg + " !!!! ****");
            else
                Logger.debug("**** !!!! " + msg + " !!!! ****");
        }
    }

    /**
     * Returns the enclosing service, so clients in the same process call its methods directly
     * through the binder from onBind.
     */
    public class AnalyticsBinder extends Binder {
        public AnalyticsService<T> getService() {
            return AnalyticsService.this;
        }
    }
    /**
     * A single binder instance is returned to every client that binds.
     */
    public final IBinder mBinder = new AnalyticsBinder();
}
