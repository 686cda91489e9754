/*
 * Tests the offer list on AppList and what happens after an offer is chosen. Offers whose package
 * is installed on the Robolectric device are left out, and installing all three shows the empty
 * state. Clicking an offer stores its package, store link, price and id in preferences and opens a
 * dialog whose positive button opens the store link and marks the package's popup "no" in
 * downloadApps. Once the package is installed and the activity returns to the front, the install
 * is logged with the server, and the "resume" reminder launches the app and marks it "sent".
 * install() registers both the package and a launcher activity, so the app can detect the package
 * and also start it.
 */
package com.norvivel.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** Browse offers, choose one, and the reminder to open it once installed. */
public class OfferJobsTest extends AppTestBase {

    @Test
    public void offersLeaveOutInstalledPackages() throws Exception {
        // Of the three offers, installing this package leaves exactly two in the list.
        install("com.example.steps");
        logIn("saver@example.com", "saver123");
        AppList appList = Robolectric.buildActivity(AppList.class).setup().get();
        ListView list = (ListView) view(appList, R.id.lvUsers);
        waitFor(() -> list.getAdapter().getCount() == 2);

        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Word Puzzle", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // The offer's price is shown in the rating view as a dollar amount.
        assertEquals("$0.25", ((TextView) first.findViewById(R.id.rating)).getText().toString());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Recipe Box", ((TextView) second.findViewById(R.id.title)).getText().toString());
        // With offers left, the empty-state view is hidden.
        assertEquals(View.GONE, view(appList, R.id.noAppView).getVisibility());

        // The filter still holds after the screen is rebuilt.
        rebuildScreen(appList);
        assertEquals(2, ((ListView) view(appList, R.id.lvUsers)).getAdapter().getCount());
    }

    @Test
    public void noOfferLeftShowsTheEmptyState() throws Exception {
        // All three offered packages are installed, so no offer remains and the empty-state views
        // appear.
        install("com.example.wordpuzzle");
        install("com.example.steps");
        install("com.example.recipes");
        logIn("saver@example.com", "saver123");
        AppList appList = Robolectric.buildActivity(AppList.class).setup().get();
        waitFor(() -> view(appList, R.id.comeView).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, view(appList, R.id.noAppView).getVisibility());
        assertEquals(View.VISIBLE, view(appList, R.id.comeView).getVisibility());
    }

    @Test
    public void chosenOfferIsLoggedOnceInstalledAndReminderOpensIt() throws Exception {
        logIn("saver@example.com", "saver123");
        ActivityController<AppList> controller = Robolectric.buildActivity(AppList.class).setup();
        AppList appList = controller.get();
        ListView list = (ListView) view(appList, R.id.lvUsers);
        // With nothing installed all three offers are listed.
        waitFor(() -> list.getAdapter().getCount() == 3);

        // Row 0 is Word Puzzle, whose package, market link, price and id are checked below.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("com.example.wordpuzzle", prefs().getString("appP", ""));
        assertEquals("market://details?id=com.example.wordpuzzle", prefs().getString("appL", ""));
        assertEquals("$0.25", prefs().getString("appC", ""));
        assertEquals("101", prefs().getString("appId", ""));
        // The offer dialog is added under the tag "dialog".
        waitFor(() -> appList.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment popup = (DialogFragment) appList.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) popup.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent link = shadowOf(appList).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("market://details?id=com.example.wordpuzzle", link.getDataString());
        // downloadApps holds a JSON object keyed by package; "no" marks an offer opened in the
        // store whose reminder has not been answered.
        assertEquals("no", new JSONObject(prefs().getString("downloadApps", "")).getJSONObject("com.example.wordpuzzle").getString("popup"));

        // Installing and then taking the activity through pause, stop and restart back to resume
        // stands for the user coming back from the store.
        install("com.example.wordpuzzle");
        controller.pause().stop().restart().start().resume();
        JsonArray installs = server.account("saver@example.com").getAsJsonArray("installs");
        // The app logs the newly installed package with the server, which adds it to the account's
        // installs.
        waitFor(() -> installs.size() == 1);
        assertEquals("com.example.wordpuzzle", installs.get(0).getAsJsonObject().get("package").getAsString());

        // The reminder is the fragment tagged "resume".
        DialogFragment reminder = (DialogFragment) appList.getSupportFragmentManager().findFragmentByTag("resume");
        reminder.getView().findViewById(R.id.resumeYes).performClick();
        // Answering yes changes popup to "sent" and starts the package through its launcher
        // activity.
        assertEquals("sent", new JSONObject(prefs().getString("downloadApps", "")).getJSONObject("com.example.wordpuzzle").getString("popup"));
        Intent opened = shadowOf(appList).getNextStartedActivity();
        assertEquals("com.example.wordpuzzle", opened.getComponent().getPackageName());

        // Another pause and resume with popup already "sent" must not bring the reminder back.
        controller.pause().resume();
        // The condition never holds, so the check below comes only after waitFor's full wait,
        // giving a wrongly shown reminder time to appear.
        waitFor(() -> false);
        assertNull(appList.getSupportFragmentManager().findFragmentByTag("resume"));
    }

    /**
     * The package is installed and downloadApps is seeded with popup "no" before the activity
     * starts, so the reminder is due at once; recreate() then rebuilds the activity as a rotation
     * does.
     */
    @Test
    public void reminderRestoredAfterRotationStillOpensTheApp() throws Exception {
        install("com.example.wordpuzzle");
        prefs().edit().putString("downloadApps", "{\"com.example.wordpuzzle\":{\"popup\":\"no\"}}").commit();
        ActivityController<AppList> controller = Robolectric.buildActivity(AppList.class).setup();
        controller.recreate();
        AppList appList = controller.get();
        ResumeDialog restored = null;
        // The restored dialog is found by type among the fragment manager's fragments; the loop
        // keeps the first ResumeDialog it meets.
        for (Fragment shown : appList.getSupportFragmentManager().getFragments()) {
            if (restored == null && shown instanceof ResumeDialog) restored = (ResumeDialog) shown;
        }

        // The instance restored by the fragment manager must still update preferences and launch
        // the app.
        restored.getView().findViewById(R.id.resumeYes).performClick();
        assertEquals("sent", new JSONObject(prefs().getString("downloadApps", "")).getJSONObject("com.example.wordpuzzle").getString("popup"));
        assertEquals("com.example.wordpuzzle", shadowOf(appList).getNextStartedActivity().getComponent().getPackageName());
    }

    /** Installs a package with a launcher activity on the Robolectric device. */
    private static void install(String pack) {
        // Registers the package so the device reports it as installed.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pack;
        packages.installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pack;
        launcher.activityInfo.name = pack + ".Main";
        // The resolve info matches the main/launcher intent limited to this package, so a launch
        // intent for it resolves to pack + ".Main", whose package the tests check.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pack), launcher);
    }
}
