/*
 * Registers or logs in a user against the server off the main thread, with the path chosen by the
 * type given to the constructor. Both paths pass the password through JwtBuilder.signHmac256. They
 * then build a token with getRegisterToken or getLoginToken from the user fields and
 * getDeviceInfo's JSON. The token is posted with the username, a fresh request id and the caller's
 * device id as form fields. The first line of the response body is returned, or "Exception: " plus
 * the message if any step throws.
 */
package com.norvivel.rewards;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends AsyncTask<String, Void, String> {

    private Context context;
    private String type;
    /**
     * Device details are read once per instance by these field initializers and shared by every
     * getDeviceInfo call.
     */
    private Boolean isEmulator = new DeviceInfo(context).isEmulator();
    private Boolean isRooted = new DeviceInfo(context).isRooted();
    private String osName = new DeviceInfo(context).getOs();
    private String version = new DeviceInfo(context).getVersion();
    private String model = new DeviceInfo(context).getModel();
    private String device = new DeviceInfo(context).getDevice();
    private String appVersion = new DeviceInfo(context).getAppVersion();
    /**
     * Only the exact string "signup" selects registration; any other type takes the login path.
     */
    public LoginActivity(Context ctx, String t) {
        this.context = ctx;
        this.type = t;
    }
    /**
     * Leaves type null, so doInBackground runs the login path.
     */
    public LoginActivity() {

    }

    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {
        String result;
        HttpResponse response;
        BufferedReader reader;
        StringBuffer sb;

        // equals is called on the literal, so a null type goes to the else branch instead of
        // throwing.
        if ("signup".equals(type)) {
            try {
                // Signup expects four params: username, password, country, device id; fewer makes
                // the index throw, and the catch returns an "Exception: " string.
                String username = params[0];
                String password = params[1];
                String country = params[2];
                // This local shadows the field named device; here it is the caller's device id
                // sent as deviceId, while getDeviceInfo still reads the field.
                String device = params[3];

                // The raw password is never a form field; only this signed value goes into the
                // token's canonical JSON.
                String encryptedPassword = JwtBuilder.signHmac256(password, "YOUR_PASSWORD_SECRET");

                String receiveUrl = MainActivity.base_url + "api/register";
                String requestId = UUID.randomUUID().toString();
                // Country and the signed password reach the server only inside the token, not as
                // separate form fields.
                String token = getRegisterToken(username, encryptedPassword, country);

                //instantiates httpclient to make request
                HttpClient httpClient = new DefaultHttpClient();

                //url with the post data
                HttpPost httpPost = new HttpPost(receiveUrl);

                httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));

                //Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("token", token));
                nameValuePairs.add(new BasicNameValuePair("username", username));
                nameValuePairs.add(new BasicNameValuePair("requestId", requestId));
                nameValuePairs.add(new BasicNameValuePair("deviceId", device));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                //Execute and get the response.
                response = httpClient.execute(httpPost);
                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                sb = new StringBuffer("");
                // Only the first line of the body is kept; an empty body gives an empty result.
                String line = reader.readLine();

                if (line != null) {
                    sb.append(line);
                }

                reader.close();
                result = sb.toString();

            } catch (Exception e) {
                Crashlytics.logException(e);
                result = "Exception: " + e.getMessage();
            }
        } else {
            try {
                // Login expects three params: username, password, device id, so params[2] here is
                // the device id, whereas in signup it is the country.
                String username = params[0];
                String password = params[1];
                String device = params[2];
                String requestId = UUID.randomUUID().toString();

                String receiveUrl = MainActivity.base_url + "api/userloginPost";
                String encryptedPassword = JwtBuilder.signHmac256(password, "YOUR_PASSWORD_SECRET");

                String token = getLoginToken(username, encryptedPassword);

                //instantiates httpclient to make request
                HttpClient httpClient = new DefaultHttpClient();

                //url with the post data
                HttpPost httpPost = new HttpPost(receiveUrl);

                httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));

                //Add your data

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("token", token));
                nameValuePairs.add(new BasicNameValuePair("username", username));
                nameValuePairs.add(new BasicNameValuePair("requestId", requestId));
                nameValuePairs.add(new BasicNameValuePair("deviceId", device));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                response = httpClient.execute(httpPost);

                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                sb = new StringBuffer("");

                String line = reader.readLine();

                if (line != null) {
                    sb.append(line);
                }

                reader.close();
                result = sb.toString();

            } catch (Exception e) {
                Crashlytics.logException(e);
                result = "Exception: " + e.getMessage();
            }
        }

        return result;
    }

    protected void onPostExecute(String result) {
    }


    public String getRegisterToken(String username, String password, String country) throws Exception {

        String deviceInfo = getDeviceInfo();

        //build list of request parameters
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", username));
        // This password is the signed value from doInBackground, not the raw input.
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("country", country));
        params.add(new BasicNameValuePair("deviceInfo", deviceInfo));
        params.add(new BasicNameValuePair("method", "post"));
        // apiPath must stay in step with targetUrl and receiveUrl, since the path is part of the
        // signed canonical JSON.
        params.add(new BasicNameValuePair("apiPath", "/api/register"));

        // Use GSON to turn the params list into a JSON representation
        //this is the canonical url
        String canonicalUrl = new Gson().toJson(params);

        // Build JWT claims
        String targetUrl = MainActivity.base_url + "api/register";
        String issuer = "YOUR_APP_KEY";
        // The signing key is derived per user from the username by signHmac256 with a fixed
        // string; signup uses its own fixed string and login another.
        String secretKey = JwtBuilder.signHmac256(username, "YOUR_SIGNUP_REQUEST_SECRET");
        String jwtRegister = JwtBuilder.generateJWTToken(targetUrl, canonicalUrl, issuer, secretKey);

        return jwtRegister;
    }

    public String getLoginToken(String username, String password) throws Exception {

        String deviceInfo = getDeviceInfo();

        // Build request parameters
        List<NameValuePair> params = new ArrayList<>();
        // Gson writes pairs in list order, so reordering these adds changes the canonical JSON and
        // therefore the token.
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("deviceInfo", deviceInfo));
        params.add(new BasicNameValuePair("method", "post"));
        params.add(new BasicNameValuePair("apiPath", "/api/userloginPost"));

        //use google gson to construct JSON representation of params
        //this will be the canonical url
        // of the request
        String canonicalUrl = new Gson().toJson(params);

        // Build JWT claims
        String targetUrl = MainActivity.base_url + "api/userloginPost";
        String issuer = "YOUR_APP_KEY";
        String secretKey = JwtBuilder.signHmac256(username, "YOUR_LOGIN_REQUEST_SECRET");
        String jwtLogin = JwtBuilder.generateJWTToken(targetUrl, canonicalUrl, issuer, secretKey);

        return jwtLogin;
    }

    /**
     * Builds a JSON array of seven device pairs in a fixed order, with isRooted and isEmulator as
     * "true" or "false" text. Callers nest the result as one string value in their params, so it
     * appears escaped there.
     */
    public String getDeviceInfo(){

        List<NameValuePair> dInfo = new ArrayList<>();
        dInfo.add(new BasicNameValuePair("os", osName));
        dInfo.add(new BasicNameValuePair("platformVersion", version));
        dInfo.add(new BasicNameValuePair("model", model));
        dInfo.add(new BasicNameValuePair("modelVersion", device));
        dInfo.add(new BasicNameValuePair("isRooted", isRooted.toString()));
        dInfo.add(new BasicNameValuePair("isEmulator", isEmulator.toString()));
        dInfo.add(new BasicNameValuePair("appVersion", appVersion));

        return new Gson().toJson(dInfo);
    }
}
