/*
 * Handles an install-referrer broadcast. The referrer extra is parsed as a query string into a
 * JSON object of its parameters, which SaveCampaign posts in the background to the
 * saveCampaignInfo endpoint together with the device id, a signed token and a fresh request id.
 * Exceptions from parsing are caught, so the broadcast is still passed on to Google Analytics'
 * CampaignTrackingReceiver afterwards.
 */
package com.norvivel.rewards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CampaignReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra is null, which string concatenation turns into the text null.
        String referrer = intent.getStringExtra("referrer");
        JSONObject campaign = new JSONObject();
        // dummy host so the referrer can be parsed as a query string
        String valueToUse = "http://sample.co?" + referrer;

        try {

            // For example, referrer utm_source=a&utm_medium=b gives
            // {"utm_source":"a","utm_medium":"b"}; if a name repeats, put keeps its last value.
            List<NameValuePair> params = URLEncodedUtils.parse(new URI(valueToUse), "UTF-8");
            for (NameValuePair param : params) {
                campaign.put(param.getName(), param.getValue());
            }

            String deviceId = new DeviceInfo(context).bindIds();

            // The post runs as an AsyncTask, so onReceive returns without waiting for it.
            new SaveCampaign(context).execute(campaign.toString(), deviceId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        new CampaignTrackingReceiver().onReceive(context, intent);

    }

    /**
     * Posts the campaign data as a form. The params passed to execute must hold the campaign JSON
     * at index 0 and the device id at index 1.
     */
    public class SaveCampaign extends AsyncTask<String, Void, String> {

        /**
         * Set only by the one-argument constructor; the no-argument constructor leaves it null.
         */
        private Context context;
        /**
         * Device details used by getDeviceInfo for the token's canonical string, each read once
         * when the task object is constructed.
         */
        private Boolean isEmulator = new DeviceInfo(context).isEmulator();
        private Boolean isRooted = new DeviceInfo(context).isRooted();
        private String osName = new DeviceInfo(context).getOs();
        private String version = new DeviceInfo(context).getVersion();
        private String model = new DeviceInfo(context).getModel();
        private String device = new DeviceInfo(context).getDevice();
        private String appVersion = new DeviceInfo(context).getAppVersion();

        public SaveCampaign(Context applicationContext) {
            super();
            context = applicationContext;
        }

        public SaveCampaign() {

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            String link;
            String completeData = "";

            try {
                String cInfo = params[0];
                String deviceId = params[1];
                link = MainActivity.base_url + "api/saveCampaignInfo";

                String requestId = UUID.randomUUID().toString();

                // The token is derived from the campaign JSON, so it is built before the form that
                // carries the same cInfo value.
                String token = this.getCampaignToken(cInfo);

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(link);
                // Sends the platform's default http.agent system property as the User-Agent
                // header.
                httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));

                List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

                urlParameters.add(new BasicNameValuePair("token", token));
                urlParameters.add(new BasicNameValuePair("cInfo", cInfo));
                urlParameters.add(new BasicNameValuePair("requestId", requestId));
                urlParameters.add(new BasicNameValuePair("deviceId", deviceId));


                httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));

                // Execute HTTP Post Request
                HttpResponse response = httpClient.execute(httpPost);

                BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer sb = new StringBuffer("");
                String line = "";

                // only the first line of the response is used
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                    break;
                }
                in.close();
                completeData = sb.toString();

            } catch (Exception e) {
                Crashlytics.logException(e);
                // Failures are returned as text rather than thrown; onPostExecute ignores the
                // result either way.
                completeData = "Exception: " + e.getMessage();
            }

            return completeData;


        }

        @Override
        protected void onPostExecute(String result) {
        }


        /**
         * The canonical string is a Gson JSON array of four pairs: the campaign JSON, the
         * device-info JSON nested as a string value, the method post and the api path. The secret
         * is an HMAC of the campaign JSON itself under a fixed key, so any change to cInfo changes
         * both the secret and the canonical string.
         */
        public String getCampaignToken(String cInfo) throws Exception {

            String deviceInfo = getDeviceInfo();

            List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

            urlParameters.add(new BasicNameValuePair("cInfo", cInfo));
            urlParameters.add(new BasicNameValuePair("deviceInfo", deviceInfo));
            urlParameters.add(new BasicNameValuePair("method", "post"));
            urlParameters.add(new BasicNameValuePair("apiPath", "/api/saveCampaignInfo"));

            Gson gson = new Gson();

            String canonicalUrl = gson.toJson(urlParameters);

            String requestUrl = MainActivity.base_url + "api/saveCampaignInfo";

            String key = "YOUR_API_KEY";
            String sharedSecret = JwtBuilder.signHmac256(cInfo, "YOUR_SIGNING_SECRET");
            String jwtToken = JwtBuilder.generateJWTToken(requestUrl, canonicalUrl, key, sharedSecret);

            return jwtToken;
        }

        /**
         * Serializes the seven device pairs with Gson, in a fixed order, into a JSON array string.
         */
        public String getDeviceInfo() {

            List<NameValuePair> dInfo = new ArrayList<NameValuePair>();

            dInfo.add(new BasicNameValuePair("os", osName));
            dInfo.add(new BasicNameValuePair("platformVersion", version));
            dInfo.add(new BasicNameValuePair("model", model));
            dInfo.add(new BasicNameValuePair("modelVersion", device));
            dInfo.add(new BasicNameValuePair("isRooted", isRooted.toString()));
            dInfo.add(new BasicNameValuePair("isEmulator", isEmulator.toString()));
            dInfo.add(new BasicNameValuePair("appVersion", appVersion));

            Gson gson = new Gson();

            String deviceInfo = gson.toJson(dInfo);

            return deviceInfo;
        }
    }
}
