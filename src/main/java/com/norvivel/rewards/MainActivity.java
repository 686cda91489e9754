/*
 * Sign-up activity. userSignUp validates the typed email and password, then runs the LoginActivity
 * task in "signup" mode with the country and this device's id. It waits for the task's answer and
 * either finishes or shows an error. The static base_url and getInstalledApps are shared with
 * other classes, and tests reassign base_url to reach a local server.
 */
package com.norvivel.rewards;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Sign-up screen, opened from the login screen's create account link. It also holds the server
 * address and the list of installed packages that the other screens use.
 */
public class MainActivity extends ActionBarActivity {

    /** Address of the app's server; each request appends its "api/..." path. */
    public static String base_url = "http://127.0.0.1:8080/";

    EditText email;
    EditText pass;
    EditText country;
    TextView error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        this.email = (EditText) findViewById(R.id.emailId);
        this.pass = (EditText) findViewById(R.id.passWord);
        this.country = (EditText) findViewById(R.id.country);
        this.error = (TextView) findViewById(R.id.errorSignUp);
    }

    public void userSignUp(View v) throws Exception {
        String username = email.getText().toString();
        String password = pass.getText().toString();

        // The email is checked first, so an invalid email hides the message about a short
        // password.
        if (!Validation.isValidEmail(username)) {
            error.setText("**Please enter a valid email");
        } else if (!Validation.checkPasswordLetter(password)) {
            error.setText("**Password should be of minimum 6 characters");
        } else {
            String deviceId = new DeviceInfo(this).bindIds();
            // get() blocks the calling thread until the task returns its answer string.
            String res = new LoginActivity(this, "signup")
                    .execute(username, password, country.getText().toString(), deviceId).get();

            if (res.equals("created")) {
                Toast.makeText(this, "Account created. Please log in.", Toast.LENGTH_SHORT).show();
                // Finishing returns to the login screen that opened this one, where the new
                // account can then log in.
                finish();
            } else if (res.equals("exists")) {
                error.setText("**This email is already registered");
            } else if (res.equals("invalid request")) {
                error.setText("**Invalid Api Request. Please try again.");
            } else {
                // Every reply other than the three exact strings above gets this generic message.
                error.setText("**Some error occurred.Please try again");
            }
        }
    }

    /** Package names of the apps installed on this device. */
    public static ArrayList<String> getInstalledApps(Context context) {
        ArrayList<String> packages = new ArrayList<String>();
        // Flags 0 lists every installed application; the list is built fresh on each call.
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            packages.add(app.packageName);
        }
        return packages;
    }
}
