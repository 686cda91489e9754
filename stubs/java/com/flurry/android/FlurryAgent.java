/*
 * Stand-in for the Flurry analytics agent: the served releases lack onStartSession(Context,
 * String). Sessions and events are written to the log instead of being sent to an analytics
 * service.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    public static void onStartSession(Context context, String apiKey) {
        Log.i("Flurry", "session started");
    }

    public static void onEndSession(Context context) {
        Log.i("Flurry", "session ended");
    }

    public static void logEvent(String event) {
        Log.i("Flurry", event);
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        Log.i("Flurry", event + " " + parameters);
    }
}
