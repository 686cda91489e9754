/*
 * Tests ForgotPassword, opened from SignUp's link, with four inputs: a registered address, an
 * unknown address, a malformed address, and a server that cannot be reached. Also tests that the
 * login screen's link and AppList's support tab both send an email to support.
 * assertEmailToSupport reads the chooser that either screen starts.
 */
package com.norvivel.rewards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Reset password and contact support. */
public class ResetAndSupportTest extends AppTestBase {

    @Test
    public void resetPasswordAnswersForRegisteredUnknownAndMalformedAddresses() throws Exception {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        // The click handler is called directly with a null view, and the intent it starts is used
        // to build ForgotPassword.
        signUp.redirectForgot(null);
        Intent open = shadowOf(signUp).getNextStartedActivity();
        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class, open).setup().get();
        TextView confirm = (TextView) view(forgot, R.id.confirm);

        type(forgot, R.id.emailId, "saver@example.com");
        forgot.requestPassword(null);
        assertEquals("A reset password link has been sent to your registered email", confirm.getText().toString());

        type(forgot, R.id.emailId, "nobody@example.com");
        forgot.requestPassword(null);
        assertEquals("Provided Email address is not registered.", confirm.getText().toString());

        // An address without "@" gets the validation message instead of a server answer.
        type(forgot, R.id.emailId, "nobody");
        forgot.requestPassword(null);
        assertEquals("**Please enter a valid email", confirm.getText().toString());

        // Nothing listens on port 1 of the loopback address, so the request fails and the
        // connection message is shown.
        MainActivity.base_url = "http://127.0.0.1:1/";
        type(forgot, R.id.emailId, "saver@example.com");
        forgot.requestPassword(null);
        assertEquals("**Please check your internet connection", confirm.getText().toString());
    }

    @Test
    public void loginLinkAndSupportScreenOpenAnEmailToSupport() throws Exception {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        signUp.contactSupport(null);
        assertEmailToSupport(signUp);

        AppList appList = Robolectric.buildActivity(AppList.class).setup().get();
        appList.showScreen(view(appList, R.id.tabSupport));
        waitFor(() -> view(appList, R.id.email) != null);
        view(appList, R.id.email).performClick();
        assertEmailToSupport(appList);
    }

    /**
     * The next started activity must be a chooser that wraps the actual email intent in
     * EXTRA_INTENT.
     */
    private static void assertEmailToSupport(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // message/rfc822 is the MIME type of an email message, so the chooser offers mail apps.
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"support@company.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
