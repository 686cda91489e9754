package com.norvivel.rewards;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the offer chosen in AppInfo from "MyPrefs". Going on opens the offer's link and records
 * its package in "downloadApps" with popup "no", so that the app can remind the user to open it
 * once it is installed.
 */
public class PopupActivity extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(prefs.getString("appN", ""));
        builder.setMessage("Install this app and open it to earn " + prefs.getString("appC", "") + ".");
        builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    JSONObject apps = new JSONObject(prefs.getString("downloadApps", "{}"));
                    apps.put(prefs.getString("appP", ""), new JSONObject().put("popup", "no"));
                    prefs.edit().putString("downloadApps", apps.toString()).commit();
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString("appL", ""))));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
