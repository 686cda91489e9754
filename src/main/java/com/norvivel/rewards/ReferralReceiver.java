/*
 * Each broadcast starts crash reporting, reads the active network from the connectivity service,
 * and passes the result to AppList.checkNet as the string "true" or "false". Any exception from
 * that call is printed and reported, not propagated.
 */
package com.norvivel.rewards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class ReferralReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Fabric is set up first so that the Crashlytics.logException calls in both branches have
        // a reporter.
        Fabric.with(context, new Crashlytics());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as offline, and a network that is still connecting counts
        // as online.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (!isConnected){
            try {
                AppList.checkNet("false");

            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        else {
            try {
                AppList.checkNet("true");
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

     }

}
