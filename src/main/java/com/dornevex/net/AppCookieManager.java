/*
 * Keeps HTTP session cookies for the app in one java.net.CookieManager. GsonRequest stores each
 * response's headers here and reads back a Cookie header for later requests to the same URL, so a
 * session cookie set by one call is sent on the following ones. IOExceptions from the underlying
 * manager are logged and swallowed.
 */
package com.dornevex.net;

import android.util.Log;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A lazily created singleton, shared by all of Volley's dispatcher threads.
 */
public class AppCookieManager {

    private static final String TAG = "cookiemanager";

    private static AppCookieManager instance;

    private CookieManager appCookieManager = new CookieManager();

    private static final String COOKIE_KEY = "Cookie";

    /**
     * Synchronized so concurrent first calls from several threads still create a single instance.
     */
    public static synchronized AppCookieManager getInstance() {
        if (instance == null) {
            instance = new AppCookieManager();
        }
        return instance;
    }

    private AppCookieManager() {
    }

    /**
     * Takes headers already in multi-value form, so several Set-Cookie values for one response can
     * be stored.
     */
    public void saveSessionMultiCookies(String url, Map<String, List<String>> headers) {
        try {
            appCookieManager.put(parse(url), headers);
        } catch (IOException e) {
            Log.e(TAG, "error storing cookie for url: " + url);
        }
    }

    public void saveSessionCookies(String url, Map<String, String> headers) {
        // Each value is wrapped in a one-element list to fit CookieManager.put, so this path
        // stores at most one value per header name.
        Map<String, List<String>> multiHeaders = new HashMap<String, List<String>>();
        for (Map.Entry<String, String> s : headers.entrySet()) {
            List<String> val = new LinkedList<String>();
            val.add(s.getValue());
            multiHeaders.put(s.getKey(), val);
        }

        try {
            appCookieManager.put(parse(url), multiHeaders);
        } catch (IOException e) {
            Log.e(TAG, "error storing cookie for url: " + url);
        }
    }

    public Map<String, String> getSessionCookies(String url) {
        Map<String, List<String>> savedCookies = null;
        try {
            // The empty map passes no request headers in; CookieManager returns the matching
            // cookies under a "Cookie" key.
            savedCookies = appCookieManager.get(parse(url), Collections.<String, List<String>>emptyMap());
        } catch (IOException e) {
            Log.e(TAG, "error storing cookie for url: " + url);
        }

        if (savedCookies == null) {
            // Reached only when the lookup threw an IOException.
            return null;
        } else {
            boolean isFirst = true;
            StringBuilder cookieHeader = new StringBuilder();
            // Every value of every key is joined with "; ": stored cookies a=1 and b=2 give
            // {Cookie=a=1; b=2}. With no matching cookie the string stays empty and an empty map,
            // not null, is returned.
            for (final Map.Entry<String, List<String>> entry : savedCookies.entrySet()) {
                final List<String> values = entry.getValue();
                for (final String value : values) {
                    if (!isFirst) cookieHeader.append("; ");
                    cookieHeader.append(value);
                    isFirst = false;
                }
            }
            Map<String, String> sessionCookies = new HashMap<String, String>();
            if (!cookieHeader.toString().equals("")) {
                sessionCookies.put(COOKIE_KEY, cookieHeader.toString());
            }
            return sessionCookies;
        }
    }

    /**
     * Returns null, after logging, when the string is not a valid URI.
     */
    private URI parse(String uri) {
        URI urlObj = null;
        try {
            urlObj = new URI(uri);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing uri: " + uri);
        }
        return urlObj;
    }
}
