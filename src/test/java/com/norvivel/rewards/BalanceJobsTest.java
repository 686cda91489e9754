/*
 * Tests the balance tab of AppList. The first test logs one install through InstalledApps and
 * pushes a Failed entry straight into the server's account. It then checks that the list shows a
 * header row with the balance and pay button, then one row per install styled by its status, and
 * that paying clears the balance. The second test checks that the pay button stays off below 10
 * and while a payout is processing. openBalance builds a new AppList on each call, so server
 * values changed beforehand show up in what it loads.
 */
package com.norvivel.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Balance with the installed offers, and getting paid. */
public class BalanceJobsTest extends AppTestBase {

    @Test
    public void balanceListsInstallsAndPayoutEmptiesIt() throws Exception {
        logIn("saver@example.com", "saver123");
        // get() blocks until the task finishes, so the install is logged before the balance screen
        // asks for its list; "1" is the reply for a logged install.
        String installed = new InstalledApps(RuntimeEnvironment.getApplication())
                .execute("saver@example.com", "com.example.steps", "[com.example.steps]").get();
        assertEquals("1", installed);
        // A second install with status Failed is added to the server's own account object, so the
        // list gets one row of each status without a second real install.
        JsonObject failed = new JsonObject();
        failed.addProperty("title", "Recipe Box");
        failed.addProperty("image", "");
        failed.addProperty("status", "Failed");
        failed.addProperty("package", "com.example.recipes");
        server.account("saver@example.com").getAsJsonArray("installs").add(failed);

        ListView list = openBalance();
        // Position 0 of the adapter is the header holding balance and pay button; install rows
        // start at position 1.
        View header = list.getAdapter().getView(0, null, list);
        TextView balance = (TextView) header.findViewById(R.id.balShow);
        Button pay = (Button) header.findViewById(R.id.payButton);
        assertEquals("12.50 USD", balance.getText().toString());
        // 12.50 is at or above 10 and nothing is processing, so the button is on.
        assertTrue(pay.isEnabled());

        // A Pending install keeps its text and gets the pending_btn background.
        TextView pending = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.status);
        assertEquals("Pending", pending.getText().toString());
        assertEquals(R.drawable.pending_btn, shadowOf(pending.getBackground()).getCreatedFromResId());
        // A Failed install is shown as "Try Again", not as the server's word, with failed_btn as
        // background.
        TextView retry = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.status);
        assertEquals("Try Again", retry.getText().toString());
        assertEquals(R.drawable.failed_btn, shadowOf(retry.getBackground()).getCreatedFromResId());
        // After the rebuild the old views no longer belong to the screen, so the list, header,
        // balance and button are looked up again; 3 rows means the header plus both installs.
        rebuildScreen(appList);
        list = (ListView) view(appList, R.id.installView);
        assertEquals(3, list.getAdapter().getCount());
        header = list.getAdapter().getView(0, null, list);
        balance = (TextView) header.findViewById(R.id.balShow);
        pay = (Button) header.findViewById(R.id.payButton);

        // One click both empties the shown balance and disables the button, and the server account
        // records balance 0.00 with processing "1".
        pay.performClick();
        assertEquals("0.00 USD", balance.getText().toString());
        assertFalse(pay.isEnabled());
        assertEquals("0.00", server.account("saver@example.com").get("balance").getAsString());
        assertEquals("1", server.account("saver@example.com").get("processing").getAsString());
    }

    @Test
    public void payoutStaysOffUnderTenAndWhileProcessing() throws Exception {
        logIn("saver@example.com", "saver123");
        // 9.99 is just under the 10 limit.
        server.account("saver@example.com").addProperty("balance", "9.99");
        ListView list = openBalance();
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("9.99 USD", ((TextView) header.findViewById(R.id.balShow)).getText().toString());
        assertFalse(header.findViewById(R.id.payButton).isEnabled());
        // With this account's data the myApps view stays hidden in the header.
        assertEquals(View.GONE, header.findViewById(R.id.myApps).getVisibility());

        // 15.00 clears the limit, but processing "1" alone must keep the button off; openBalance
        // reloads so the new values are fetched.
        server.account("saver@example.com").addProperty("balance", "15.00");
        server.account("saver@example.com").addProperty("processing", "1");
        list = openBalance();
        assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.payButton).isEnabled());
    }

    /**
     * Kept after openBalance so a test can rebuild the same activity and query its views.
     */
    private AppList appList;

    /**
     * Opens the balance tab on a fresh AppList and waits until the list exists and holds at least
     * the header row, so the server's reply has been applied.
     */
    private ListView openBalance() throws InterruptedException {
        appList = Robolectric.buildActivity(AppList.class).setup().get();
        appList.showScreen(view(appList, R.id.tabBalance));
        waitFor(() -> view(appList, R.id.installView) != null
                && ((ListView) view(appList, R.id.installView)).getAdapter().getCount() > 0);
        return (ListView) view(appList, R.id.installView);
    }
}
