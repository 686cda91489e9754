package com.norvivel.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountJobsTest extends AppTestBase {

    @Test
    public void logInWithStoredAccountOpensAppList() throws Exception {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        type(signUp, R.id.emailId, "saver@example.com");
        type(signUp, R.id.passWord, "saver123");
        signUp.userLogin(null);

        Intent next = shadowOf(signUp).getNextStartedActivity();
        assertNotNull(((TextView) view(signUp, R.id.errorLogin)).getText().toString(), next);
        assertEquals(AppList.class.getName(), next.getComponent().getClassName());
        assertEquals("saver@example.com", prefs().getString("nameKey", ""));
        assertEquals("12.50", prefs().getString("balance", ""));
    }
}
