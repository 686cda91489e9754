/*
 * Sends the two broadcasts that the manifest's receivers handle through the application. An
 * install referrer's utm pairs reach the server as a campaign stored under the device id, and
 * Google Analytics' CampaignTrackingService is started. A connectivity change opens
 * NoNetworkActivity only when there is no active network.
 */
package com.norvivel.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The install referrer and connectivity broadcasts, through the manifest's receivers. */
public class ReceiversTest extends AppTestBase {

    @Test
    public void referrerIsSavedForTheDeviceAndPassedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=a&utm_medium=b"));
        waitFor(() -> server.campaign(DEVICE_ID) != null);

        // The referrer query string becomes a JSON object of its name/value pairs, in their order.
        assertEquals("{\"utm_source\":\"a\",\"utm_medium\":\"b\"}", server.campaign(DEVICE_ID).toString());
        assertEquals("com.google.android.gms.analytics.CampaignTrackingService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lostConnectionShowsNoNetworkActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With Robolectric's default active network the broadcast starts no activity.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
        assertNull(shadowOf(app).getNextStartedActivity());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the offline case.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
        assertEquals(NoNetworkActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
