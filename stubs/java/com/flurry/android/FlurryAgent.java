// Stand-in for Flurry's FlurryAgent: keeps the session state, the age and the logged events;
// sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {

    private static String sessionKey;
    private static boolean sessionOpen;
    private static int age;
    private static final List<LoggedEvent> loggedEvents = new ArrayList<LoggedEvent>();

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessionKey = apiKey;
        sessionOpen = true;
    }

    public static synchronized void onEndSession(Context context) {
        sessionOpen = false;
    }

    public static synchronized void setAge(int userAge) {
        age = userAge;
    }

    public static synchronized void logEvent(String eventName) {
        loggedEvents.add(new LoggedEvent(eventName, null));
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        loggedEvents.add(new LoggedEvent(eventName, parameters));
    }

    /**
     * The key given to the last onStartSession call, or null.
     */
    public static synchronized String getSessionKey() {
        return sessionKey;
    }

    /**
     * True after onStartSession until onEndSession.
     */
    public static synchronized boolean isSessionOpen() {
        return sessionOpen;
    }

    public static synchronized int getAge() {
        return age;
    }

    /**
     * The events logged so far, oldest first.
     */
    public static synchronized List<LoggedEvent> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<LoggedEvent>(loggedEvents));
    }

    /**
     * One logged event: its name and a copy of its parameters (null when none were given).
     */
    public static class LoggedEvent {
        private final String name;
        private final Map<String, String> params;

        LoggedEvent(String name, Map<String, String> params) {
            this.name = name;
            this.params = params == null
                    ? null
                    : Collections.unmodifiableMap(new HashMap<String, String>(params));
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getParams() {
            return params;
        }
    }
}
