// Stand-in for BugSense's BugSenseHandler: keeps the API key it is given and logs it; reports
// nothing.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

    private static final String TAG = "BugSenseHandler";

    private static volatile String apiKey;

    public static void initAndStartSession(Context context, String apiKey) {
        BugSenseHandler.apiKey = apiKey;
        Log.i(TAG, "initAndStartSession with API key " + apiKey);
    }

    /**
     * The key given to the last initAndStartSession call, or null.
     */
    public static String getApiKey() {
        return apiKey;
    }
}
