/*
 * Sends a payout request on a background thread. doInBackground builds a signed token with
 * getPayToken, then posts it in a form together with the username, a fresh request id and the
 * device id. The amount and the device details travel only inside the token, whose qsh claim
 * carries the parameter list as JSON, so the server must read the token to learn them. Exceptions
 * are caught and turned into a result string rather than thrown.
 */
package com.norvivel.rewards;

import android.app.Activity;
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

/**
 * Background task that asks the server to pay out the given amount to the user. params are the
 * username, the amount and the stored auth token; it returns the first line of the reply, or
 * "Exception: " plus the message on any failure.
 */
public class Paypal extends AsyncTask<String, Void, String> {

    /**
     * Used only as the context for DeviceInfo.
     */
    private Activity activity;

    public Paypal(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String username = params[0];
            String amount = params[1];
            String authToken = params[2];

            String link = MainActivity.base_url + "api/paypalRequestPost";
            // A new random id on every call, so two runs send different ids even for the same
            // amount.
            String requestId = UUID.randomUUID().toString();
            String deviceId = new DeviceInfo(activity).bindIds();
            String token = getPayToken(username, amount, authToken);

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(link);
            // The user agent is taken from the platform's http.agent property instead of the
            // client's default.
            client.getParams().setParameter("http.useragent", System.getProperty("http.agent"));

            List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
            urlParameters.add(new BasicNameValuePair("token", token));
            urlParameters.add(new BasicNameValuePair("username", username));
            urlParameters.add(new BasicNameValuePair("requestId", requestId));
            urlParameters.add(new BasicNameValuePair("deviceId", deviceId));
            post.setEntity(new UrlEncodedFormEntity(urlParameters));

            HttpResponse response = client.execute(post);
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // only the first line of the reply is used
            String line = in.readLine();
            in.close();
            // An empty body yields "" rather than null.
            return line != null ? line : "";

        } catch (Exception e) {
            Crashlytics.logException(e);
            // Failure also returns a string, starting with "Exception: ", so a caller has to check
            // this prefix to tell it apart from a server reply.
            return "Exception: " + e.getMessage();
        }
    }

    /**
     * Builds the signed token for the payout: the user, the amount and the device details, signed
     * with a secret derived from the stored auth token.
     */
    public String getPayToken(String username, String amount, String authToken) throws Exception {
        DeviceInfo info = new DeviceInfo(activity);
        List<NameValuePair> dInfo = new ArrayList<NameValuePair>();
        dInfo.add(new BasicNameValuePair("os", info.getOs()));
        dInfo.add(new BasicNameValuePair("platformVersion", info.getVersion()));
        dInfo.add(new BasicNameValuePair("model", info.getModel()));
        dInfo.add(new BasicNameValuePair("modelVersion", info.getDevice()));
        // The Booleans are sent as the strings "true" and "false".
        dInfo.add(new BasicNameValuePair("isRooted", info.isRooted().toString()));
        dInfo.add(new BasicNameValuePair("isEmulator", info.isEmulator().toString()));
        dInfo.add(new BasicNameValuePair("appVersion", info.getAppVersion()));

        // The order of these adds fixes the JSON text placed in qsh, so reordering them changes
        // the signed value.
        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        urlParameters.add(new BasicNameValuePair("username", username));
        urlParameters.add(new BasicNameValuePair("amount", amount));
        urlParameters.add(new BasicNameValuePair("deviceInfo", new Gson().toJson(dInfo)));
        // method and apiPath tie the signed values to this verb and endpoint.
        urlParameters.add(new BasicNameValuePair("method", "post"));
        urlParameters.add(new BasicNameValuePair("apiPath", "/api/paypalRequestPost"));

        String requestUrl = MainActivity.base_url + "api/paypalRequestPost";
        // The signing secret is the hex HMAC-SHA256 of the stored auth token, keyed with the
        // literal "authToken", so the server must derive it the same way; the token expires 180
        // seconds after it is issued.
        String sharedSecret = JwtBuilder.signHmac256(authToken, "authToken");
        // The key is sent as the token's iss claim.
        return JwtBuilder.generateJWTToken(requestUrl, new Gson().toJson(urlParameters), "YOUR_API_KEY", sharedSecret);
    }
}
