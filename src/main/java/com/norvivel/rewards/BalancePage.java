/*
 * Shows the user's balance and their installed reward apps in one list, fetched each time the view
 * is created. onCreateView builds a signed URL with getAppsUrl and queues a Volley JSON array
 * request. Its listener rebuilds installList, turning element 0 of the reply into a balance row
 * and each later element into an app row, and then refreshes the CustomInstalls adapter. The
 * loading dialog is closed by the response, error or onDestroy path, whichever runs first, and
 * hidePDialog nulls it afterwards.
 */
package com.norvivel.rewards;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalancePage extends Fragment {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static and shared by every instance; if getAppsUrl throws, the request reuses the URL from
     * an earlier call, or the empty initial value on the first.
     */
    private static String appApi = "";
    SharedPreferences sharedpref;
    private ListView listView;
    /**
     * The same list object is given to the adapter, so it is changed in place and then announced
     * with notifyDataSetChanged.
     */
    private List<Installs> installList = new ArrayList<Installs>();
    private CustomInstalls adapter;
    private ProgressDialog pDialog;
    /**
     * Device details for the deviceInfo JSON in getAppsUrl, each read once when the fragment
     * object is constructed.
     */
    private Boolean isEmulator = new DeviceInfo(getActivity()).isEmulator();
    private Boolean isRooted = new DeviceInfo(getActivity()).isRooted();
    private String osName = new DeviceInfo(getActivity()).getOs();
    private String version = new DeviceInfo(getActivity()).getVersion();
    private String model = new DeviceInfo(getActivity()).getModel();
    private String device = new DeviceInfo(getActivity()).getDevice();
    private String appVersion = new DeviceInfo(getActivity()).getAppVersion();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.balance_page, container, false);

        listView = (ListView) rootView.findViewById(R.id.installView);

        adapter = new CustomInstalls(getActivity(), installList);
        listView.setAdapter(adapter);
        listView.setScrollContainer(false);

        // The dialog is only created while the host activity is not finishing; otherwise pDialog
        // stays null and hidePDialog skips it.
        if (!getActivity().isFinishing()) {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Loading...");
            pDialog.show();

        }

        try {
            // Unlike the offer list URL, no country lookup runs here, so this call does not wait
            // on the network.
            appApi = getAppsUrl();

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Volley later calls one of the two listeners; the view is returned before either runs.
        JsonArrayRequest installReq = new JsonArrayRequest(appApi,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("Balance page info", response.toString());
                        hidePDialog();
                        // A rebuilt view fetches again, so the rows of an earlier reply are dropped.
                        installList.clear();
                        // Parsing json
                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject obj = response.getJSONObject(i);
                                // Each element that parses adds one Installs entry, so a reply of
                                // one balance object and three apps yields four rows, with the
                                // balance first.
                                Installs install = new Installs();

                                // Index 0 must carry balance and processing; if either key is
                                // missing, the catch skips that element and the list has no
                                // balance row, while index 1 still becomes an app row.
                                if (i == 0) {
                                    /*The first object in the API is the Balance*/

                                    install.setBalance(obj.getString("balance"));
                                    install.setProcessing(obj.getString("processing"));

                                } else {
                                    /*All the installed apps*/

                                    install.setTitle(obj.getString("title"));
                                    install.setThumbnailUrl(obj.getString("image"));
                                    install.setStatus(obj.getString("status"));
                                    install.setPackage(obj.getString("package"));

                                }


                                // adding install to the list
                                installList.add(install);


                            } catch (JSONException e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }

                        }

                        Log.i("Array length", installList.toString());

                        // Called after every reply, including an empty one, so the cleared list is
                        // shown.
                        adapter.notifyDataSetChanged();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {

                    Log.d("some error", "Error: " + error.getMessage());
                    String msg = error.getMessage();
                    // Unlike AppInfo, no empty-state views are shown on error.
                    hidePDialog();
                    // isAdded guards startActivity; the message check matches a host-name
                    // resolution failure and opens NoNetworkActivity.
                    if (isAdded() && msg != null && !msg.isEmpty() && msg.contains("No address associated with hostname")) {
                        Intent intent = new Intent(getActivity(), NoNetworkActivity.class);
                        startActivity(intent);
                    }
                    Crashlytics.logException(error);
                }
            }
        });

        // Adding json request to request queue
        AppController.getInstance().addToRequestQueue(installReq);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hidePDialog();
    }

    /**
     * Callable in any order from the response listener, the error listener and onDestroy; the
     * finally block nulls pDialog, so only the first call can dismiss it.
     */
    private void hidePDialog() {
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // dismiss() throws if the dialog's window is no longer attached
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            pDialog = null;
        }
    }

    /**
     * Same signing scheme as the offer list, but for the installed-apps path and with no country
     * parameter. The device pairs are serialized by Gson and joined with the method, path and
     * stored user name into the canonical string, and the JWT is signed with an HMAC of the stored
     * token.
     */
    public String getAppsUrl() throws Exception {

        sharedpref = getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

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

        String user = sharedpref.getString("nameKey", "");
        String requestId = UUID.randomUUID().toString();
        String deviceId = new DeviceInfo(getActivity()).bindIds();

        String requestUrl = MainActivity.base_url + "api/getInstalledAppsPostNew";
        String canonicalUrl = "GET&/api/getInstalledAppsPostNew&" + deviceInfo + "&" + user;

        String key = "YOUR_API_KEY";
        String code = sharedpref.getString("token", "");
        String sharedSecret = JwtBuilder.signHmac256(code, "authToken");
        String jwtToken = JwtBuilder.generateJWTToken(requestUrl, canonicalUrl, key, sharedSecret);

        // Each value is encoded separately, so an @ in the user name becomes %40 and stays inside
        // its parameter.
        String restAPIUrl = requestUrl + "?jwt=" + URLEncoder.encode(jwtToken, "UTF-8")
                + "&username=" + URLEncoder.encode(user, "UTF-8")
                + "&requestId=" + URLEncoder.encode(requestId, "UTF-8")
                + "&deviceId=" + URLEncoder.encode(deviceId, "UTF-8");

        return restAPIUrl;

    }


}
