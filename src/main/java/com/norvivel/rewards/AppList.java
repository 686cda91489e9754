/*
 * Activity that swaps whole fragments in the R.id.screen container: the offers screen on first
 * creation, then whichever tab the user taps. Each time it comes to the front it reads the
 * "downloadApps" record that PopupActivity writes. For every package still marked popup "no" that
 * is now installed, it reports the install through InstalledApps and shows a ResumeDialog.
 */
package com.norvivel.rewards;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen after login: offers first, then balance, settings and support, one at a time. On
 * each return it reminds the user to open an offer that has since been installed.
 */
public class AppList extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        // Skipped on re-creation, because the fragment manager restores the screen that was
        // already shown.
        if (savedInstanceState == null) {
            show(new AppInfo());
        }
    }

    /**
     * Any view id other than the three tabs shows the offers screen.
     */
    public void showScreen(View v) {
        switch (v.getId()) {
            case R.id.tabBalance:
                show(new BalancePage());
                break;
            case R.id.tabSettings:
                show(new SettingActivity());
                break;
            case R.id.tabSupport:
                show(new Support());
                break;
            default:
                show(new AppInfo());
        }
    }

    private void show(Fragment screen) {
        // replace removes the previous screen, and no back-stack entry is added, so Back does not
        // step through earlier tabs.
        getSupportFragmentManager().beginTransaction().replace(R.id.screen, screen).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        ArrayList<String> installed = MainActivity.getInstalledApps(this);
        try {
            // A missing record reads as "{}", so there is nothing to check.
            JSONObject apps = new JSONObject(prefs.getString("downloadApps", "{}"));
            Iterator<String> packages = apps.keys();
            while (packages.hasNext()) {
                String pName = packages.next();
                // An entry without a "popup" string throws, which ends the loop for every package
                // after it.
                if (apps.getJSONObject(pName).getString("popup").equals("no") && installed.contains(pName)) {
                    new InstalledApps(this).execute(prefs.getString("nameKey", ""), pName, installed.toString());
                    new ResumeDialog(pName).show(getSupportFragmentManager(), "resume");
                }
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
    }

    /** Called with "false" when the connection is lost, and then shows NoNetworkActivity. */
    public static void checkNet(String connected) {
        if (connected.equals("false")) {
            Intent intent = new Intent(AppController.getInstance(), NoNetworkActivity.class);
            // Needed because the activity is started from the application context, which is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppController.getInstance().startActivity(intent);
        }
    }
}
