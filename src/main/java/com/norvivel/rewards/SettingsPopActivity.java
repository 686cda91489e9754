/*
 * Lets the user submit a new email address. The positive button checks connectivity and the
 * address format, then runs UpdateUser and waits on get() for its string reply. UpdateUser signs a
 * JWT over the new and current addresses, the device fields held here, and the stored auth token,
 * posts it with a request id and device id, and returns the first response line or an "Exception:
 * ..." string. The click handler maps that string to a message in settings_error and saves the
 * address only on "1". Flurry and Amplitude events are logged whichever way it goes.
 */
package com.norvivel.rewards;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsPopActivity extends DialogFragment {

    /**
     * Device details are kept per dialog instance and read by getChangeUserToken to build the
     * deviceInfo payload.
     */
    private Boolean isEmulator = new DeviceInfo(getActivity()).isEmulator();
    private Boolean isRooted = new DeviceInfo(getActivity()).isRooted();
    private String osName = new DeviceInfo(getActivity()).getOs();
    private String version = new DeviceInfo(getActivity()).getVersion();
    private String model = new DeviceInfo(getActivity()).getModel();
    private String device = new DeviceInfo(getActivity()).getDevice();
    private String appVersion = new DeviceInfo(getActivity()).getAppVersion();
    ConnectionDetector cd;
    private Validation validate;
    SharedPreferences sharedPrefs;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setTitle("New Email Address");
        builder.setView(inflater.inflate(R.layout.fragment_settings_pop, null));

        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Both views are looked up in the host activity, not in the dialog, so the error
                // text and the new address appear on the settings screen behind the popup.
                final TextView error = (TextView) getActivity().findViewById(R.id.settings_error);
                final EditText newMail = (EditText) getActivity().findViewById(R.id.email_view);
                JSONObject eventProperties = new JSONObject();
                // Connectivity is read at click time, so a connection that drops while the dialog
                // is open sends the click to the offline branch.
                cd = new ConnectionDetector(getActivity().getApplicationContext());

                if (cd.isConnectingToInternet()) {
                    Dialog popup = (Dialog) dialog;
                    Map<String, String> userParams = new HashMap<String, String>();
                    // The input field belongs to the dialog's own inflated layout, which is why it
                    // is found through the Dialog and not the activity.
                    EditText email = (EditText) popup.findViewById(R.id.set_email);
                    String mail = email.getText().toString();

                    sharedPrefs = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                    // The address being replaced; it is sent both as the form's username and
                    // inside the JWT payload.
                    String currentUser = sharedPrefs.getString("nameKey", "");
                    String country = sharedPrefs.getString("country", "");
                    String downloads = sharedPrefs.getString("downloads", "");
                    String balance = sharedPrefs.getString("balance", "");
                    String earnings = sharedPrefs.getString("earnings", "");
                    // The auth token saved at login; UpdateUser uses it to derive the signing
                    // secret.
                    String token = sharedPrefs.getString("token", "");


                    SharedPreferences.Editor editor = sharedPrefs.edit();

                    // Badly formed input never reaches the network. The else branch shows the
                    // error and logs the current address instead.
                    if (Validation.isValidEmail(mail)) {
                        try {
                            //Update Email
                            String res = new UpdateUser(getActivity()).execute(mail, currentUser, token).get();

                            Log.e("change request response", res);
                            // The hostname text is tested before the generic "Exception" match. A
                            // reply such as "Exception: Unable to resolve host ...: No address
                            // associated with hostname" therefore gets the connection message from
                            // the first branch.
                            if (res.contains("No address associated with hostname")) {
                                error.setText("**Please check your internet connection");
                                eventProperties.put("Settings Error", res);

                            } else if (res.contains("old")) {
                                error.setText("**Please enter a new valid email");
                                eventProperties.put("Settings Error", res);

                            } else if (res.equals("invalid")) {
                                error.setText("**Please enter a valid email");
                                eventProperties.put("Email Error", mail);


                            } else if (res.contains("Exception")) {
                                error.setText("**Please check your internet connection");
                                eventProperties.put("Email Error", mail);

                            } else if (res.equals("invalid request")) {
                                error.setText("**Invalid Api Request. Please try again.");
                                eventProperties.put("Settings Error", res);

                            } else if (res.equals("1")) {
                                editor.putString("nameKey", mail);
                                editor.commit();
                                userParams.put("user_email", mail);
                                newMail.setText(mail);
                                eventProperties.put("Status", "Success");

                            } else {
                                error.setText("**Some error occurred.Please try again");
                                eventProperties.put("Settings Error", res);

                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);

                        }

                    } else {
                        error.setText("**Please enter a valid email");
                        userParams.put("user_email", currentUser);
                        try {
                            eventProperties.put("Email Error", mail);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }

                    }
                    // These keys are added on every online path. user_email is present only after
                    // success or invalid input, so a failed server reply is logged without it.
                    userParams.put("country", country);
                    userParams.put("download_count", downloads);
                    userParams.put("total_earnings", earnings);
                    userParams.put("current_balance", balance);

                    FlurryAgent.logEvent("Clicked Settings Save Button",userParams);


                } else {
                    error.setText("**Lost Internet connection. Please try again.");
                    try {
                        eventProperties.put("Settings Error", "Lost Internet connection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                }
                // This runs on every click and sends whatever properties the branches above added.
                // The object is empty if an exception skipped them.
                Amplitude.logEvent("Settings Save Request is initiated", eventProperties);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        return builder.create();
    }

    /**
     Add Parameters into JSON Web Tokens and send it to server for
     Verification and change email**/

    public class UpdateUser extends AsyncTask<String, Void, String> {

        /**
         * The context is used only to build DeviceInfo for the device id.
         */
        private Context context;

        public UpdateUser(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... param) {

            try {
                // Argument order is new address, current address, auth token, matching the execute
                // call. Fewer than three arguments throws and comes back as an "Exception: ..."
                // string.
                String user = param[0];
                String currentUser = param[1];
                String authToken = param[2];

                String link = MainActivity.base_url + "api/updateUserEmailPost";
                // A new random UUID is made for each request.
                String requestId = UUID.randomUUID().toString();
                DeviceInfo deviceInfo = new DeviceInfo(context);
                String deviceId = deviceInfo.bindIds();
                String jwtToken = getChangeUserToken(user, currentUser, authToken);

                // The client's user agent is set from the system "http.agent" property.
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(link);

                // add header
                client.getParams().setParameter("http.useragent", System.getProperty("http.agent"));


                List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
                urlParameters.add(new BasicNameValuePair("token", jwtToken));
                urlParameters.add(new BasicNameValuePair("username", currentUser));
                urlParameters.add(new BasicNameValuePair("requestId", requestId));
                urlParameters.add(new BasicNameValuePair("deviceId", deviceId));

                // The body is form-encoded with four fields: the JWT, the current username, the
                // request id and the device id.
                post.setEntity(new UrlEncodedFormEntity(urlParameters));

                HttpResponse response = client.execute(post);

                BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer sb = new StringBuffer("");
                String line = "";
                // The break after the first append means only the first line of the body is
                // returned. The comparisons in onClick see just that line.
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                    break;

                }
                in.close();

                // An empty body returns "", which onClick treats as an unrecognised reply.
                return sb.toString();

            } catch (Exception e) {
                Crashlytics.logException(e);
                // Every failure, including network and JWT errors, becomes text prefixed with
                // "Exception: ", so the caller branches on strings instead of catching.
                return "Exception: " + e.getMessage();

            }

        }

        @Override
        protected void onPostExecute(String result) {

        }

        /**
         * Builds the JWT for the update call. The device fields are serialised to a JSON string
         * with Gson, and that string is nested as the "deviceInfo" value beside username, user,
         * method and apiPath. The serialised list is the canonical payload signed with a secret
         * derived from the auth token.
         */
        public String getChangeUserToken(String user, String currentUser, String authToken) throws Exception {
            //generates the JWT request authString
            List<NameValuePair> dInfo = new ArrayList<>();
            dInfo.add(new BasicNameValuePair("os", osName));
            dInfo.add(new BasicNameValuePair("platformVersion", version));
            dInfo.add(new BasicNameValuePair("model", model));
            dInfo.add(new BasicNameValuePair("modelVersion", device));
            dInfo.add(new BasicNameValuePair("isRooted", isRooted.toString()));
            dInfo.add(new BasicNameValuePair("isEmulator", isEmulator.toString()));
            dInfo.add(new BasicNameValuePair("appVersion", appVersion));


            // deviceInfo becomes a JSON string used as a value, so in the final payload it appears
            // quoted and escaped, not as a nested object.
            String deviceInfo = new Gson().toJson(dInfo);

            List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
            urlParameters.add(new BasicNameValuePair("username", currentUser));
            urlParameters.add(new BasicNameValuePair("user", user));
            urlParameters.add(new BasicNameValuePair("deviceInfo", deviceInfo));
            urlParameters.add(new BasicNameValuePair("method", "post"));
            urlParameters.add(new BasicNameValuePair("apiPath", "/api/updateUserEmailPost"));

            String canonicalUrl = new Gson().toJson(urlParameters);


            // This is the same endpoint as link in doInBackground and the apiPath entry above.
            String requestUrl = MainActivity.base_url + "api/updateUserEmailPost";
            String key = "YOUR_JWT_KEY";
            // The secret is derived from the stored auth token through JwtBuilder.signHmac256, not
            // taken from the token directly.
            String sharedSecret = JwtBuilder.signHmac256(authToken, "authToken");
            String jwtToken = JwtBuilder.generateJWTToken(requestUrl, canonicalUrl, key, sharedSecret);

            return jwtToken;

        }

    }
}
