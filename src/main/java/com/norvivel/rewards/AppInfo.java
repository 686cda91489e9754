/*
 * Shows a list of offered apps that the device does not already have installed, fetched each time
 * the view is created. onCreateView builds a signed request URL through getAppsUrl, which first
 * blocks on GetCountry for the country text. It then queues a Volley JSON array request whose
 * listener refills movieList and refreshes the CustomUser adapter, or shows the empty-state views.
 * Tapping a row saves that row's fields to the MyPrefs preferences, logs the tap to Flurry and
 * Amplitude, and opens a PopupActivity dialog. The loading dialog is closed by whichever of the
 * response, error or onDestroy paths runs first, and hidePDialog nulls it so later calls do
 * nothing.
 */
package com.norvivel.rewards;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo extends Fragment {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so every instance of this fragment shares it; each onCreateView overwrites it, but
     * if getAppsUrl throws, the request below reuses the URL from an earlier call, or the empty
     * initial value on the first.
     */
    private static String appApi = "";
    private CustomUser adapter;
    private TextView noAppView;
    SharedPreferences sharedpref;
    private TextView comeView;
    private ListView listView;
    /**
     * The adapter is handed this same list object, so rows are changed here and then announced
     * with notifyDataSetChanged rather than passed to the adapter again.
     */
    private List<Movie> movieList = new ArrayList<Movie>();
    private ProgressDialog pDialog;
    /**
     * Device details put into the deviceInfo JSON by getAppsUrl; each is read once, when the
     * fragment object is constructed.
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
        View rootView = inflater.inflate(R.layout.fragment_aap_info, container, false);
        listView = (ListView) rootView.findViewById(R.id.lvUsers);
        adapter = new CustomUser(getActivity(), movieList);
        listView.setAdapter(adapter);
        noAppView = (TextView) rootView.findViewById(R.id.noAppView);
        comeView = (TextView) rootView.findViewById(R.id.comeView);

        // The progress dialog is only created while the host activity is not finishing; otherwise
        // pDialog stays null and hidePDialog skips it.
        if (!getActivity().isFinishing()) {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Loading...");
            pDialog.show();
        }

        listView.setOnItemClickListener(new ListItemClickListener());

        // Package names of installed apps, held final so the response listener can leave out
        // offers the user already has.
        final ArrayList<String> installedApps = MainActivity.getInstalledApps(getActivity());

        Log.v("all packages", installedApps.toString());

        try {
            // Building the URL waits on the country lookup; if anything throws, it is logged and
            // the request below still goes out with the previous appApi value.
            appApi = getAppsUrl();

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }


        // Volley later calls exactly one of the two listeners for this request; the view built
        // here is returned before either runs.
        JsonArrayRequest movieReq = new JsonArrayRequest(appApi,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, response.toString());
                        hidePDialog();
                        // A rebuilt view fetches again, so the rows of an earlier reply are dropped.
                        movieList.clear();
                        // Parsing json
                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject obj = response.getJSONObject(i);

                                // An element without a package key throws here and the catch skips
                                // it, so one malformed offer does not stop the loop.
                                String search = obj.getString("package");

                                // Offers whose package is already installed are dropped; for
                                // example, a reply of three offers with one of them installed
                                // yields two rows.
                                if (!installedApps.contains(search)) {

                                    Movie movie = new Movie();

                                    movie.setTitle(obj.getString("title"));
                                    movie.setThumbnailUrl(obj.getString("image"));
                                    // The cost is shown with a dollar prefix, so a cost of 0.25
                                    // becomes $0.25.
                                    movie.setRating("$" + obj.getString("cost"));
                                    movie.setLink(obj.getString("link"));
                                    movie.setPackage(obj.getString("package"));
                                    movie.setNetwork(obj.getString("network"));
                                    movie.setNetworkId(obj.getString("networkId"));

                                    // adding movie to movies array
                                    movieList.add(movie);

                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }

                        }
                        try {
                            // Choosing the empty state: a non-empty reply that produced no rows is
                            // either a server message (its first element's text contains Please
                            // and is shown as-is in noAppView) or only installed or unparsable
                            // offers, which shows the generic noAppView and comeView pair. An
                            // empty reply with no rows also ends in the generic pair.
                            if (response.length() > 0 && movieList.size() == 0) {

                                // The first element may be a plain string rather than an object;
                                // toString yields its text either way.
                                final String value = response.get(0).toString();
                                if (value.contains("Please")) {
                                    noAppView.setVisibility(View.VISIBLE);
                                    noAppView.setText(value);

                                } else {
                                    noAppView.setVisibility(View.VISIBLE);
                                    comeView.setVisibility(View.VISIBLE);

                                }
                            } else {
                                if (movieList.size() == 0) {
                                    noAppView.setVisibility(View.VISIBLE);
                                    comeView.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Runs after every reply, including empty ones, so the list always matches
                        // the cleared and refilled movieList.
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {

                    Log.d("some error", "Error: " + error.getMessage());
                    String msg = error.getMessage();

                    hidePDialog();
                    // isAdded guards startActivity, which needs an attached fragment; the message
                    // check matches a host-name resolution failure and sends the user to
                    // NoNetworkActivity.
                    if (isAdded() && msg != null && !msg.isEmpty() && msg.contains("No address associated with hostname")) {
                        Intent intent = new Intent(getActivity(), NoNetworkActivity.class);
                        startActivity(intent);
                    }
                    // The empty-state views are shown for every non-null error, including after a
                    // NoNetworkActivity launch.
                    noAppView.setVisibility(View.VISIBLE);
                    comeView.setVisibility(View.VISIBLE);
                    Crashlytics.logException(error);

                } else {
                    noAppView.setVisibility(View.VISIBLE);
                    comeView.setVisibility(View.VISIBLE);
                }
            }
        });

        AppController.getInstance().addToRequestQueue(movieReq);

        return rootView;
    }

    /**
     * The declared IllegalStateException is not caught by the JSONException handler in
     * onItemClick, so it would propagate out of the click.
     */
    private void showDialog() throws IllegalStateException {
        PopupActivity newFragment = new PopupActivity();
        newFragment.show(getFragmentManager(), "dialog");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing when the fragment is destroyed before any reply
        // arrives.
        hidePDialog();
    }

    /**
     * Built once in onCreateView, so the preference values below are read at that moment; balance
     * or earnings saved later are not seen by the analytics events until the view is rebuilt.
     */
    private class ListItemClickListener implements ListView.OnItemClickListener {

        /**
         * Reused by every click; each click overwrites the same nine keys, so the map never grows.
         */
        final Map<String, String> userParams = new HashMap<String, String>();
        SharedPreferences prefs =
                getActivity().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String email = prefs.getString("nameKey", "");
        String country = prefs.getString("country", "");
        String downloads = prefs.getString("downloads", "");
        String balance = prefs.getString("balance", "");
        String earnings = prefs.getString("earnings", "");

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row data is read back from the tapped row's TextViews rather than from movieList, so
            // the saved and logged values are whatever the adapter put in those views.
            String title = ((TextView) view.findViewById(R.id.title)).getText().toString();
            String link = ((TextView) view.findViewById(R.id.donloadLink)).getText().toString();
            String pack = ((TextView) view.findViewById(R.id.donloadPackage)).getText().toString();
            String cost = ((TextView) view.findViewById(R.id.rating)).getText().toString();
            String appNetwork = ((TextView) view.findViewById(R.id.network)).getText().toString();
            String appId = ((TextView) view.findViewById(R.id.networkId)).getText().toString();
            JSONObject eventProperties = new JSONObject();

            // commit writes synchronously, so the tapped app's details are stored before the popup
            // below is opened.
            editor.putString("appN", title);
            editor.putString("appP", pack);
            editor.putString("appL", link);
            editor.putString("appC", cost);
            editor.putString("appNetwork", appNetwork);
            editor.putString("appId", appId);
            editor.commit();

            userParams.put("user_email", email);
            userParams.put("country", country);
            userParams.put("download_count", downloads);
            userParams.put("total_earnings", earnings);
            userParams.put("current_balance", balance);
            userParams.put("app_name", title);
            userParams.put("app_cost", cost);
            userParams.put("app_network", appNetwork);
            userParams.put("app_networkId", appId);

            FlurryAgent.logEvent("Clicked An App", userParams);

            try {
                eventProperties.put("Selected App", pack);
                eventProperties.put("App Cost", cost);
                eventProperties.put("Total Earnings", earnings);
                eventProperties.put("Current Balance", balance);
                eventProperties.put("Download Count", downloads);
                eventProperties.put("Network Name", appNetwork);
                eventProperties.put("Network Id", appId);

                Log.e("clicked an app", pack);

                Amplitude.logEvent("A Specific App is clicked", eventProperties);

                // showDialog sits inside the try, so a JSONException from the puts above skips the
                // popup.
                showDialog();
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

        }
    }

    /**
     * May be called from the response listener, the error listener and onDestroy in any order: the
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
     * Builds the signed GET URL for the offer list. The device details become a Gson JSON array of
     * name/value pairs, which is joined with the method, path and stored user name into the
     * canonical string. That string is signed by generateJWTToken using an HMAC of the stored
     * token as the secret, and the JWT, user name, a fresh random request id, the device id and
     * the country text are appended as query parameters.
     */
    public String getAppsUrl() throws Exception {

        // execute().get() holds the calling thread until GetCountry finishes; the result is the
        // first line of the lookup reply, or text starting with Exception: on failure, and it is
        // sent unchanged as the country.
        final String country = new GetCountry(getActivity()).execute().get();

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

        String requestUrl = MainActivity.base_url + "api/jsonPostNew";
        String canonicalUrl = "GET&/api/jsonPostNew&" + deviceInfo + "&" + user;

        String key = "YOUR_API_KEY";
        String code = sharedpref.getString("token", "");
        String sharedSecret = JwtBuilder.signHmac256(code, "authToken");
        String jwtToken = JwtBuilder.generateJWTToken(requestUrl, canonicalUrl, key, sharedSecret);

        // Each value is encoded on its own, so an @ in the user name becomes %40 and cannot break
        // up the query string.
        String restAPIUrl = requestUrl + "?jwt=" + URLEncoder.encode(jwtToken, "UTF-8")
                + "&username=" + URLEncoder.encode(user, "UTF-8")
                + "&requestId=" + URLEncoder.encode(requestId, "UTF-8")
                + "&deviceId=" + URLEncoder.encode(deviceId, "UTF-8")
                + "&country=" + URLEncoder.encode(country, "UTF-8");

        return restAPIUrl;


    }

    /**
     * Fetches the reply of a fixed HTTP lookup address off the main thread; both constructors
     * ignore their arguments and keep no state.
     */
    public class GetCountry extends AsyncTask<String, Void, String> {

        public GetCountry(Context applicationContext) {
        }

        public GetCountry() {
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {

            String completeData = "";


            String link = "http://ip-api.com/json";

            try {
                // Create URL
                URI url = new URI(link);
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet();
                request.setURI(url);

                // Execute HTTP Get Request
                HttpResponse response = client.execute(request);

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
                // Failures are returned as text rather than thrown, so getAppsUrl sends that text
                // as the country.
                completeData = "Exception: " + e.getMessage();
            }

            return completeData;


        }
    }

    public void showResumeDialog() {
        PopupActivity newFragment = new PopupActivity();
        newFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Ignores both arguments and only opens the popup dialog, the same one a row tap opens.
     */
    public void checkInstall(String apps, ArrayList<String> iApps) throws Exception {

        showResumeDialog();

    }


}
