/*
 * Application subclass that starts Parse and Amplitude once per process and holds what the screens
 * share: the Volley request queue, the image loader built on it and the Analytics tracker.
 * onCreate stores the instance in a static field, which getInstance returns, so static callers
 * work only after the application has been created. The queue, loader and tracker are each built
 * on first request and then reused. The image loader is built on the same queue that
 * addToRequestQueue feeds.
 */
package com.norvivel.rewards;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.amplitude.api.Amplitude;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;

/**
 * The application: sets up Parse and Amplitude, and holds the Volley queue, the image loader and
 * the Analytics tracker that the screens share.
 */
public class AppController extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment has run.
        mInstance = this;
        Parse.initialize(this, "YOUR_PARSE_APP_ID", "YOUR_PARSE_CLIENT_KEY");
        Amplitude.initialize(this, "YOUR_AMPLITUDE_API_KEY");
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // LruCache has no sizeOf override here, so it counts entries rather than bytes; at
            // most 20 bitmaps are kept, and the least recently used one is dropped first.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
            // The loader is built on getRequestQueue, so image fetches share the one queue with
            // every other request.
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Synchronized so that concurrent first calls build only one tracker; that one tracker is
     * returned whatever trackerId is passed.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_ANALYTICS_TRACKING_ID");
        }
        return mTracker;
    }
}
