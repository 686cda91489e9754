/*
 * Sends a list of installed apps to the server's logInstalledApps endpoint off the main thread.
 * doInBackground takes the username, app name and app list and calls getInstalledAppsToken, which
 * packs them with device details into canonical JSON and a token from JwtBuilder. It then posts
 * that token with the username, a fresh request id and a device id as form fields. The result
 * string is the first line of the response body, or "Exception: " plus the message when any step
 * throws.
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

public class InstalledApps extends AsyncTask<String, Void, String> {

    private Context context;
    /**
     * Device details are read once per instance by these field initializers, each through its own
     * DeviceInfo, and every getInstalledAppsToken call reuses them.
     */
    private Boolean isEmulator = new DeviceInfo(context).isEmulator();
    private Boolean isRooted = new DeviceInfo(context).isRooted();
    private String osName = new DeviceInfo(context).getOs();
    private String version = new DeviceInfo(context).getVersion();
    private String model = new DeviceInfo(context).getModel();
    private String device = new DeviceInfo(context).getDevice();
    private String appVersion = new DeviceInfo(context).getAppVersion();

    public InstalledApps(Context ctx) {
        this.context = ctx;
    }

    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {
        String result;
        HttpResponse response;
        BufferedReader reader;
        StringBuffer sb;

        try {
            // Callers must pass at least three params in the order username, app name, app list;
            // with fewer, the index throws and the catch turns it into an "Exception: " result.
            String username = params[0];
            String appname = params[1];
            String allapps = params[2];
            String requestId = UUID.randomUUID().toString();
            String deviceId = new DeviceInfo(context).bindIds();

            String receiveUrl = MainActivity.base_url + "api/logInstalledApps";
            // The app name and app list are not form fields; they reach generateJWTToken only
            // through the canonical JSON built inside this call.
            String token = getInstalledAppsToken(username, appname, allapps);

            //instantiates httpclient to make request
            HttpClient httpClient = new DefaultHttpClient();

            //url with the post data
            HttpPost httpPost = new HttpPost(receiveUrl);

            // Sends the platform's default http.agent string as the user agent.
            httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));

            //Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("token", token));
            nameValuePairs.add(new BasicNameValuePair("username", username));
            nameValuePairs.add(new BasicNameValuePair("requestId", requestId));
            nameValuePairs.add(new BasicNameValuePair("deviceId", deviceId));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            //Execute and get the response.
            response = httpClient.execute(httpPost);
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            sb = new StringBuffer("");
            // Only the first line of the body is kept, so a body with several lines is cut after
            // its first, and an empty body gives an empty result.
            String line = reader.readLine();

            if (line != null) {
                sb.append(line);
            }

            reader.close();
            result = sb.toString();

        } catch (Exception e) {
            Crashlytics.logException(e);
            // Errors come back as an ordinary string, so callers can tell a failure from a server
            // reply only by the "Exception: " prefix.
            result = "Exception: " + e.getMessage();
        }
        return result;
    }

    protected void onPostExecute(String result) {
    }


    public String getInstalledAppsToken(String username, String appname, String allapps) throws Exception {

        List<NameValuePair> dInfo = new ArrayList<>();
        // Gson writes pairs in list order, so reordering these adds changes the JSON and the
        // token; isRooted and isEmulator go in as "true" or "false" text.
        dInfo.add(new BasicNameValuePair("os", osName));
        dInfo.add(new BasicNameValuePair("platformVersion", version));
        dInfo.add(new BasicNameValuePair("model", model));
        dInfo.add(new BasicNameValuePair("modelVersion", device));
        dInfo.add(new BasicNameValuePair("isRooted", isRooted.toString()));
        dInfo.add(new BasicNameValuePair("isEmulator", isEmulator.toString()));
        dInfo.add(new BasicNameValuePair("appVersion", appVersion));

        // deviceInfo becomes a JSON string that is then nested as one value in params, so it
        // appears escaped inside the outer JSON.
        String deviceInfo = new Gson().toJson(dInfo);

        //build list of request parameters
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("appname", appname));
        params.add(new BasicNameValuePair("allapps", allapps));
        params.add(new BasicNameValuePair("deviceInfo", deviceInfo));
        // method and apiPath repeat the verb and path inside the canonical JSON; apiPath must be
        // kept in step with targetUrl and receiveUrl.
        params.add(new BasicNameValuePair("method", "post"));
        params.add(new BasicNameValuePair("apiPath", "/api/logInstalledApps"));

        // Use GSON to turn the params list into a JSON representation
        //this is the canonical url
        String canonicalUrl = new Gson().toJson(params);

        // Build JWT claims
        String targetUrl = MainActivity.base_url + "api/logInstalledApps";
        String issuer = "YOUR_APP_KEY";
        // The signing key is per user: signHmac256 gets the username and a fixed string, and its
        // output is what generateJWTToken receives as the key.
        String secretKey = JwtBuilder.signHmac256(username, "YOUR_LOG_REQUEST_SECRET");
        String jwtInstalledApps = JwtBuilder.generateJWTToken(targetUrl, canonicalUrl, issuer, secretKey);

        return jwtInstalledApps;
    }
}
