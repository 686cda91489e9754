/*
 * Robolectric tests that drive the login and sign-up screens against the stub server started by
 * AppTestBase, and check what the screens store or open. Two further checks cover request signing:
 * the server must refuse a token whose final character is altered, and signHmac256 must match a
 * published HMAC-SHA256 vector. Each test gets a fresh server and base_url, so changes made inside
 * one test do not carry into the next.
 */
package com.norvivel.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Start, log in, create an account, and the signed requests those rest on. */
public class AccountJobsTest extends AppTestBase {

    @Test
    public void logInWithStoredAccountOpensAppList() throws Exception {
        // The stub server already holds this account with a balance of 12.50.
        Intent next = logIn("saver@example.com", "saver123");

        assertEquals(AppList.class.getName(), next.getComponent().getClassName());
        assertEquals("saver@example.com", prefs().getString("nameKey", ""));
        assertEquals("12.50", prefs().getString("balance", ""));
        // The saved token must be the token the server keeps for this account, not one made on the
        // device.
        assertEquals(server.account("saver@example.com").get("token").getAsString(), prefs().getString("token", ""));
    }

    @Test
    public void loginErrorsShowTheirMessages() throws Exception {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        TextView error = (TextView) view(signUp, R.id.errorLogin);
        assertEquals(View.GONE, view(signUp, R.id.forgotRedirect).getVisibility());

        // All steps share one screen, so each step keeps the fields left by the one before; here
        // the email is valid and only the password is wrong.
        type(signUp, R.id.emailId, "saver@example.com");
        type(signUp, R.id.passWord, "wrong-password");
        signUp.userLogin(null);
        assertEquals("**Email and password don't match", error.getText().toString());
        assertEquals(View.VISIBLE, view(signUp, R.id.forgotRedirect).getVisibility());

        // With no dot after the domain, the email fails the pattern before the password is looked
        // at.
        type(signUp, R.id.emailId, "saver@example");
        signUp.userLogin(null);
        assertEquals("**Please enter a valid email", error.getText().toString());

        type(signUp, R.id.emailId, "saver@example.com");
        type(signUp, R.id.passWord, "short");
        signUp.userLogin(null);
        assertEquals("**Password should be of minimum 6 characters", error.getText().toString());

        // Port 1 on localhost refuses connections, which produces the network-error message; a
        // failed login must not open any screen.
        MainActivity.base_url = "http://127.0.0.1:1/";
        type(signUp, R.id.passWord, "saver123");
        signUp.userLogin(null);
        assertEquals("**Please check your internet connection", error.getText().toString());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void newAccountCanLogInAndIsNotRegisteredTwice() throws Exception {
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        // The create-account link must open MainActivity, and its intent is then used to start
        // that screen.
        signUp.redirectSignUp(null);
        Intent open = shadowOf(signUp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        MainActivity create = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        type(create, R.id.emailId, "new@example.com");
        type(create, R.id.passWord, "newpass1");
        type(create, R.id.country, "DE");
        create.userSignUp(null);
        // isFinishing being true shows that the "created" branch ran.
        assertTrue(create.isFinishing());
        assertEquals("DE", server.account("new@example.com").get("country").getAsString());

        assertEquals(AppList.class.getName(), logIn("new@example.com", "newpass1").getComponent().getClassName());
        assertEquals("0.00", prefs().getString("balance", ""));

        // A second sign-up with the same email, even with another password, must get the "already
        // registered" message and keep the screen open.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(again, R.id.emailId, "new@example.com");
        type(again, R.id.passWord, "otherpass");
        again.userSignUp(null);
        assertEquals("**This email is already registered", ((TextView) view(again, R.id.errorSignUp)).getText().toString());
        assertFalse(again.isFinishing());
    }

    @Test
    public void offlineStartOpensNoNetworkActivity() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, setting up SignUp must start NoNetworkActivity; building that
        // activity afterwards checks that its layout inflates.
        shadowOf(cm).setActiveNetworkInfo(null);

        ActivityController<SignUp> controller = Robolectric.buildActivity(SignUp.class).setup();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(NoNetworkActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(NoNetworkActivity.class, next).setup();
    }

    @Test
    public void tokenAlteredByOneCharacterIsRefused() throws Exception {
        LoginActivity login = new LoginActivity(RuntimeEnvironment.getApplication(), "login");
        // The password goes into the login token as its hex HMAC under that literal key; the
        // unaltered token must be accepted and answered with a token field.
        String token = login.getLoginToken("saver@example.com", JwtBuilder.signHmac256("saver123", "YOUR_PASSWORD_SECRET"));

        assertTrue(post("api/userloginPost", token).contains("\"token\""));
        char last = token.charAt(token.length() - 1);
        // The last character lies in the signature segment; switching between A and B guarantees
        // that it differs from the original.
        String altered = token.substring(0, token.length() - 1) + (last == 'A' ? 'B' : 'A');
        assertEquals("invalid request", post("api/userloginPost", altered));
    }

    @Test
    public void signHmac256GivesTheStandardDigestAsHex() throws Exception {
        // RFC 4231, test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                JwtBuilder.signHmac256("what do ya want for nothing?", "Jefe"));
    }

    /**
     * Posts straight to the server without going through the app, with a fixed username and the
     * base class's DEVICE_ID, and returns the whole body rather than only its first line.
     */
    private String post(String path, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(MainActivity.base_url + path).openConnection();
        connection.setDoOutput(true);
        String form = "token=" + URLEncoder.encode(token, "UTF-8") + "&username=saver%40example.com&deviceId=" + DEVICE_ID;
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // try-with-resources closes the stream; readAllBytes needs Java 9 or later.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
