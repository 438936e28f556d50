// Stand-in for Adobe's ADMS_Measurement (Omniture): keeps its settings, the current evars and
// props, and each tracked call; sends nothing.
package com.adobe.adms.measurement;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ADMS_Measurement {

    private static ADMS_Measurement instance;

    private String reportSuiteId;
    private String trackingServer;
    private boolean offlineTrackingEnabled;
    private boolean debugLogging;
    private boolean ssl;
    private boolean activityRunning;

    private final Map<Integer, String> evars = new HashMap<Integer, String>();
    private final Map<Integer, String> props = new HashMap<Integer, String>();
    private final List<TrackedCall> trackedCalls = new ArrayList<TrackedCall>();

    private ADMS_Measurement() {
    }

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        if (instance == null) {
            instance = new ADMS_Measurement();
        }
        return instance;
    }

    public synchronized void configureMeasurement(String reportSuiteId, String trackingServer) {
        this.reportSuiteId = reportSuiteId;
        this.trackingServer = trackingServer;
    }

    public synchronized void setOfflineTrackingEnabled(boolean enabled) {
        offlineTrackingEnabled = enabled;
    }

    public synchronized void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    public synchronized void setSSL(boolean enabled) {
        ssl = enabled;
    }

    public synchronized void startActivity(Context context) {
        activityRunning = true;
    }

    public synchronized void stopActivity() {
        activityRunning = false;
    }

    public synchronized void clearVars() {
        evars.clear();
        props.clear();
    }

    public synchronized void setEvar(int index, String value) {
        evars.put(index, value);
    }

    public synchronized void setProp(int index, String value) {
        props.put(index, value);
    }

    public synchronized void track() {
        track(null);
    }

    /**
     * The SDK builds a hit and sends it to the configured tracking server; this only appends a
     * snapshot, and the report suite, server, SSL and offline settings play no part.
     */
    public synchronized void track(Hashtable<String, Object> contextData) {
        trackedCalls.add(new TrackedCall(evars, props, contextData));
    }

    public synchronized String getReportSuiteId() {
        return reportSuiteId;
    }

    public synchronized String getTrackingServer() {
        return trackingServer;
    }

    public synchronized boolean isOfflineTrackingEnabled() {
        return offlineTrackingEnabled;
    }

    public synchronized boolean isDebugLogging() {
        return debugLogging;
    }

    public synchronized boolean isSSL() {
        return ssl;
    }

    /**
     * True between startActivity and stopActivity.
     */
    public synchronized boolean isActivityRunning() {
        return activityRunning;
    }

    public synchronized Map<Integer, String> getEvars() {
        return Collections.unmodifiableMap(new HashMap<Integer, String>(evars));
    }

    public synchronized Map<Integer, String> getProps() {
        return Collections.unmodifiableMap(new HashMap<Integer, String>(props));
    }

    /**
     * The track calls made so far, oldest first.
     */
    public synchronized List<TrackedCall> getTrackedCalls() {
        return Collections.unmodifiableList(new ArrayList<TrackedCall>(trackedCalls));
    }

    /**
     * One track call: copies of the evars and props set at that moment, and its context data
     * (empty for track()).
     */
    public static class TrackedCall {
        private final Map<Integer, String> evars;
        private final Map<Integer, String> props;
        private final Map<String, Object> contextData;

        TrackedCall(Map<Integer, String> evars, Map<Integer, String> props,
                    Map<String, Object> contextData) {
            this.evars = Collections.unmodifiableMap(new HashMap<Integer, String>(evars));
            this.props = Collections.unmodifiableMap(new HashMap<Integer, String>(props));
            Map<String, Object> data = new HashMap<String, Object>();
            if (contextData != null) {
                data.putAll(contextData);
            }
            this.contextData = Collections.unmodifiableMap(data);
        }

        public Map<Integer, String> getEvars() {
            return evars;
        }

        public Map<Integer, String> getProps() {
            return props;
        }

        public Map<String, Object> getContextData() {
            return contextData;
        }
    }
}
