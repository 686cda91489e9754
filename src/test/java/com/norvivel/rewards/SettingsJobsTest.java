/*
 * Tests changing the account's email on AppList's settings tab. openSettings opens the tab and
 * waits for the address view. submit taps that view, fills the "New Email Address" dialog and
 * waits until it closes, so every check after it sees the result. A valid new address updates the
 * view, the nameKey preference and the server account. The same address, a malformed one, or an
 * unreachable server each show their own message.
 */
package com.norvivel.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Change the account's email on the Settings screen. */
public class SettingsJobsTest extends AppTestBase {

    @Test
    public void newEmailIsSavedAndLogsIn() throws Exception {
        logIn("saver@example.com", "saver123");
        AppList appList = openSettings();
        // The settings view shows the logged-in address.
        assertEquals("saver@example.com", ((TextView) view(appList, R.id.email_view)).getText().toString());

        submit(appList, "moved@example.com");
        // The error view is empty after a successful change.
        assertEquals("", ((TextView) view(appList, R.id.settings_error)).getText().toString());
        assertEquals("moved@example.com", ((TextView) view(appList, R.id.email_view)).getText().toString());
        assertEquals("moved@example.com", prefs().getString("nameKey", ""));
        // The server now keeps the account under the new address.
        assertNotNull(server.account("moved@example.com"));
        // Logging in with the new address and the unchanged password leads to AppList.
        assertEquals(AppList.class.getName(), logIn("moved@example.com", "saver123").getComponent().getClassName());
    }

    @Test
    public void unchangedOrMalformedEmailShowsItsMessage() throws Exception {
        logIn("saver@example.com", "saver123");
        AppList appList = openSettings();
        TextView error = (TextView) view(appList, R.id.settings_error);

        // Submitting the current address gets the "new valid email" message.
        submit(appList, "saver@example.com");
        assertEquals("**Please enter a new valid email", error.getText().toString());

        // "moved@" has nothing after the "@" and is rejected as malformed.
        submit(appList, "moved@");
        assertEquals("**Please enter a valid email", error.getText().toString());

        // An unreachable base_url gives the connection message and leaves the stored name at the
        // old address.
        MainActivity.base_url = "http://127.0.0.1:1/";
        submit(appList, "moved@example.com");
        assertEquals("**Please check your internet connection", error.getText().toString());
        assertEquals("saver@example.com", prefs().getString("nameKey", ""));
    }

    private AppList openSettings() throws InterruptedException {
        AppList appList = Robolectric.buildActivity(AppList.class).setup().get();
        appList.showScreen(view(appList, R.id.tabSettings));
        waitFor(() -> view(appList, R.id.email_view) != null);
        return appList;
    }

    /** Taps the address, types the new one in the dialog and submits it. */
    private void submit(AppList appList, String email) throws InterruptedException {
        view(appList, R.id.email_view).performClick();
        // The dialog is a DialogFragment tagged "dialog"; its AlertDialog holds the field and the
        // buttons.
        waitFor(() -> appList.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) appList.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // The title is read through Robolectric's ShadowAlertDialog.
        assertEquals("New Email Address", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.set_email)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to be removed lets the app's reply reach the error and address
        // views before the caller asserts.
        waitFor(() -> appList.getSupportFragmentManager().findFragmentByTag("dialog") == null);
    }
}
