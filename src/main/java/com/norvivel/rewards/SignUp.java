/*
 * Login screen. onCreate shows the form only when a connection is available and otherwise opens
 * NoNetworkActivity. The userLogin click handler validates the email and password, runs
 * LoginActivity and waits for its string, then branches by matching that string. A reply
 * containing "token" saves the account fields to "MyPrefs", stores notify on the Parse
 * installation and opens AppList; any other reply shows an error. Each attempt ends with an
 * Amplitude event and a Facebook COMPLETED_LOGIN event, and the lifecycle methods start and end
 * the Flurry, Amplitude and Facebook sessions.
 */
package com.norvivel.rewards;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseInstallation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends ActionBarActivity {

    private Validation validate;
    /**
     * The preference key for the logged-in address; other screens read the same literal "nameKey".
     */
    public static final String name = "nameKey";
    public static final String passKey = "passwordKey";

    EditText email;
    EditText pass;
    TextView error;
    TextView forgot;

    SharedPreferences sharedpreferences;
    ConnectionDetector cd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cd = new ConnectionDetector(getApplicationContext());
        // The tracker may be null, and both places that use it check for that.
        Tracker t = ((AppController) this.getApplication()).getTracker(AppController.TrackerName.APP_TRACKER);

        if (cd.isConnectingToInternet()) {
            if (t != null) {
                t.setScreenName("Log In Screen");
                t.send(new HitBuilders.ScreenViewBuilder().build());

            }
            // When offline the layout is never set, and the view fields below are not assigned.
            setContentView(R.layout.activity_main);
            ActionBar actionBar = getSupportActionBar();
            actionBar.hide();

            //Initialize EditText
            this.email = (EditText) this.findViewById(R.id.emailId);
            this.pass = (EditText) this.findViewById(R.id.passWord);
            this.error = (TextView) this.findViewById(R.id.errorLogin);
            this.forgot = (TextView) this.findViewById(R.id.forgotRedirect);


        } else {
            // The activity is not finished, so it stays on the back stack beneath
            // NoNetworkActivity.
            Intent intent = new Intent(this, NoNetworkActivity.class);
            startActivity(intent);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sign_up, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    public void contactSupport(View v) {

        Amplitude.logEvent("Contact Support Link is Clicked");
        // ACTION_SEND with type "message/rfc822" limits the chooser to apps that handle email.
        Intent contact = new Intent(Intent.ACTION_SEND);
        contact.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        contact.setType("message/rfc822");
        startActivity(Intent.createChooser(contact, "Choose an Email client :"));

    }

    public void redirectSignUp(View v) {

        FlurryAgent.logEvent("Clicked Create Account Link");
        Amplitude.logEvent("SignUp Redirect Link is Clicked");
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void redirectForgot(View v) {

        FlurryAgent.logEvent("Clicked Forgot Link");
        Amplitude.logEvent("Forget Redirect Link is Clicked");
        Intent intent = new Intent(this, ForgotPassword.class);
        startActivity(intent);
    }

    /**

     Validate login details. Throws error if invalid email or password
     is entered. Sets shared preferences when login is successful.
     Redirects to (App List)App installer Activity.
     **/

    public void userLogin(View v) throws Exception {

        // Connectivity is checked again on each tap, not taken from onCreate.
        cd = new ConnectionDetector(getApplicationContext());
        Tracker t = ((AppController) this.getApplication()).getTracker(AppController.TrackerName.APP_TRACKER);
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle parameters = new Bundle();
        DeviceInfo deviceInfo = new DeviceInfo(this);
        // The device id is passed as the third argument to LoginActivity.
        String deviceId = deviceInfo.bindIds();

        JSONObject eventProperties = new JSONObject();


        if (cd.isConnectingToInternet()) {

            if (t != null) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("User Login")
                        .setAction("Authentication")
                        .setLabel("Login")
                        .build());

            }

            FlurryAgent.logEvent("Clicked Login Button");

            sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            String username = email.getText().toString();
            String password = pass.getText().toString();


            // The user id is set to the typed text before validation, so rejected attempts are
            // also tagged with it.
            Amplitude.setUserId(username);


            //Validate Email and Password
            if (Validation.isValidEmail(username)
                    && Validation.checkPasswordLetter(password)) {

                //Check Credentials Call LoginActivity
                String res = new LoginActivity(this, "login").execute(username, password, deviceId).get();
                // a successful response carries the auth token, so it is not logged
                Log.e("login request response", res.contains("token") ? "[redacted]" : res);


                // Branch order matters. An exact "false" is tested first, then the hostname text,
                // then any "Exception", and only then "token". An error string that mentions token
                // still counts as a failure.
                if (res.equals("false")) {
                    error.setText("**Email and password don't match");
                    // The forgot-password link appears only after a mismatch.
                    forgot.setVisibility(View.VISIBLE);
                    eventProperties.put("Email Error", username);
                    // Only the password's length is recorded, not its text.
                    eventProperties.put("Password Error", password.length());
                    parameters.putString("Login_Success", "No");

                } else if (res.contains("No address associated with hostname")) {
                    error.setText("**Please check your internet connection");
                    eventProperties.put("Error", res);
                    parameters.putString("Login_Success", "No");

                } else if (res.contains("Exception")) {

                    error.setText("**Please check your internet connection");
                    eventProperties.put("Email Error", username);
                    parameters.putString("Login_Success", "No");


                } else if (res.contains("token")) {

                    //Set your shared preferences
                    editor.putString("nameKey", username);
                    // This stays false if the reply array is empty.
                    Boolean notify = false;

                    try {
                        //Get Installation Object

                        JSONArray json = new JSONArray(res);
                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();


                        // Each array element writes the same keys, so with several objects the
                        // last one wins. An empty array leaves only nameKey to be saved.
                        for (int i = 0; i < json.length(); i++) {

                            JSONObject exp = json.getJSONObject(i);

                            editor.putString("country", exp.getString("country"));
                            editor.putString("downloads", exp.getString("downloads"));
                            editor.putString("earnings", exp.getString("earnings"));
                            editor.putString("balance", exp.getString("balance"));
                            editor.putString("token", exp.getString("token"));
                            notify = exp.getBoolean("notify");

                        }


                        // If parsing throws first, commit is skipped and none of the puts,
                        // including nameKey, are written.
                        editor.commit();
                        eventProperties.put("Status", "Success");
                        parameters.putString("Login_Success", "Yes");

                        //Save notify in installation object
                        installation.put("notify", notify);
                        // The installation is saved asynchronously, and login does not wait for
                        // it.
                        installation.saveInBackground();

                        // AppList is opened only once the reply has parsed.
                        Intent i = new Intent(this, AppList.class);
                        startActivity(i);

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        eventProperties.put("Error", e1.getMessage());
                        Crashlytics.logException(e1);
                        parameters.putString("Login_Success", "No");
                        error.setText("**Some error occurred.Please try again");

                    }


                } else if (res.equals("invalid request")) {

                    error.setText("**Invalid Api Request. Please try again.");
                    eventProperties.put("Error", res);
                    parameters.putString("Login_Success", "No");

                } else {
                    error.setText("**Some error occurred.Please try again");
                    eventProperties.put("Error", res);
                    parameters.putString("Login_Success", "No");

                }


            } else {
                // One of the two checks above failed. The email is tested first, so when both are
                // bad only the email error is shown.
                if (!Validation.isValidEmail(username)) {
                    error.setText("**Please enter a valid email");
                    eventProperties.put("Email Error", username);
                    parameters.putString("Login_Success", "No");

                } else {
                    // The six-character wording is fixed here; the rule itself is in
                    // Validation.checkPasswordLetter.
                    error.setText("**Password should be of minimum 6 characters");
                    eventProperties.put("Password Error", password.length());
                    parameters.putString("Login_Success", "No");


                }
            }

            // Content_ID is set for every online attempt, including rejected input.
            parameters.putString("Content_ID", username);

        } else {

            error.setText("**Lost Internet connection. Please try again.");
            eventProperties.put("Error", "Lost Internet connection");
            parameters.putString("Login_Success", "No");
        }

        // Both events are sent on every path, offline included.
        Amplitude.logEvent("Login Button is Clicked", eventProperties);
        logger.logEvent("COMPLETED_LOGIN", parameters);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The Amplitude and Facebook sessions follow pause and resume, so each pause ends them.
        Amplitude.endSession();
        AppEventsLogger.deactivateApp(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Amplitude.startSession();
        AppEventsLogger.activateApp(this);

    }


}
