// Stand-in for Google Analytics' GoogleAnalyticsTracker, which no registry serves: logs each hit
// with android.util.Log instead of sending it.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

    static final String TAG = "GoogleAnalyticsTracker";
    static GoogleAnalyticsTracker instance;

    String accountId;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null)
            instance = new GoogleAnalyticsTracker();
        return instance;
    }

    /**
     * Ignores the dispatch period and context; the library queues hits and dispatches them on that
     * period instead.
     */
    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
        Log.i(TAG, "session " + accountId);
    }

    public void stopSession() {
        Log.i(TAG, "stop " + accountId);
    }

    public void trackPageView(String page) {
        Log.i(TAG, "page " + accountId + " " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, "event " + accountId + " " + category + "/" + action + "/" + label + "/" + value);
    }
}
