/*
 * Lets a user ask for a password-reset link by email. onCreate shows the form only when a
 * connection is found, otherwise it starts NoNetworkActivity. requestPassword validates the email,
 * runs PasswordActivity and blocks until it returns, then maps the reply string to a colored
 * message in confirm and logs one Amplitude event. The task signs a token with getResetToken from
 * device details captured when the activity was built, posts it with the username to the reset
 * endpoint and returns the first line of the reply or error text prefixed with "Exception: ".
 */
package com.norvivel.rewards;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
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
import org.json.JSONObject;

public class ForgotPassword extends ActionBarActivity {
	SharedPreferences sharedpreferences;
	ConnectionDetector cd;
	private Validation validate;
	EditText email;
	/**
	 * These field initializers run when the activity object is constructed, before onCreate; each
	 * builds its own DeviceInfo, and the values are read later by getResetToken.
	 */
	private Boolean isEmulator = new DeviceInfo(this).isEmulator();
	private Boolean isRooted = new DeviceInfo(this).isRooted();
	private String osName = new DeviceInfo(this).getOs();
	private String version = new DeviceInfo(this).getVersion();
	private String model = new DeviceInfo(this).getModel();
	private String device = new DeviceInfo(this).getDevice();
	private String appVersion = new DeviceInfo(this).getAppVersion();
	TextView confirm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// email and confirm are bound only in the connected branch, yet requestPassword reads both
		// of them.
		cd= new ConnectionDetector(getApplicationContext());
		if(cd.isConnectingToInternet())
		{
			setContentView(R.layout.activity_forgot_password);
			
			email=(EditText)findViewById(R.id.emailId);
			confirm=(TextView)findViewById(R.id.confirm);
			ActionBar actionBar = getSupportActionBar();
			actionBar.hide();
		}
		else
		{
			// This activity is not finished here, so it stays on the back stack behind
			// NoNetworkActivity.
			Intent intent=new Intent(ForgotPassword.this,NoNetworkActivity.class);
			startActivity(intent);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.forgot_password, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The session opened here is closed in onStop, so the two calls stay paired across the
		// activity's visible lifetime.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Exceptions from JSONObject.put and from waiting on the task are not caught here and leave
	 * through the throws clause.
	 */
	public void requestPassword(View v) throws Exception
	{
		cd= new ConnectionDetector(getApplicationContext());
		JSONObject eventProperties = new JSONObject();
		if(cd.isConnectingToInternet())
		{
			FlurryAgent.logEvent("Clicked Forgot Password Button");
			
			String username=email.getText().toString();
			
			if(Validation.isValidEmail(username))
			{
				PasswordActivity request = new PasswordActivity(this);
				// get() blocks until doInBackground returns; the result is never null there,
				// because both of its paths assign a string, e.g. "Exception: null" when the
				// message is null.
				String res =  request.execute(username).get();
				
				confirm.setVisibility(View.VISIBLE);
				confirm.setTextColor(Color.RED);
				
				confirm.setText(res);
				
				
				// "invalid request" is compared exactly, while "Exception", the hostname failure
				// and "sent" are matched as substrings. Order matters because the first match
				// wins: a failed request, whose text holds "Exception", gets the connection
				// message from the "Exception" branch even when it names the hostname failure.
				if(res.equals("false"))
				{
					confirm.setVisibility(View.VISIBLE);
					confirm.setText("Provided Email address is not registered.");
					confirm.setTextColor(Color.RED);
					eventProperties.put("Error", "Provided Email address is not registered");
				}
				else if(res.equals("invalid request"))
				{
					confirm.setVisibility(View.VISIBLE);
					confirm.setText("**Invalid Api Request. Please try again.");
					confirm.setTextColor(Color.RED);
					eventProperties.put("Error", res);
				}
				else if(res.contains("Exception"))
				{
					confirm.setVisibility(View.VISIBLE);
					confirm.setText("**Please check your internet connection");
					confirm.setTextColor(Color.RED);
					eventProperties.put("Error", res);
				}
				else if(res.contains("No address associated with hostname"))
				{
					confirm.setVisibility(View.VISIBLE);
					confirm.setText("**Please check your internet connection");
					confirm.setTextColor(Color.RED);
					eventProperties.put("Error", res);
				}
				else if(res.contains("sent"))
				{
					confirm.setVisibility(View.VISIBLE);
					confirm.setText("A reset password link has been sent to your registered email");
					confirm.setTextColor(Color.GREEN);
					eventProperties.put("Status", "Success");
				}	
				else 
				{
					confirm.setVisibility(View.VISIBLE);
					confirm.setText("**Some error occurred.Please try again");
					confirm.setTextColor(Color.RED);
					eventProperties.put("Error", res);
				}	
			}
			
			else if(!Validation.isValidEmail(username))
			{
				confirm.setVisibility(View.VISIBLE);
				confirm.setText("**Please enter a valid email");
				confirm.setTextColor(Color.RED);
				eventProperties.put("Email Error", username);
			}
		}
		else
		{
			confirm.setVisibility(View.VISIBLE);
			confirm.setText("**Lost Internet connection. Please try again.");
			confirm.setTextColor(Color.RED);
			eventProperties.put("Error", "Lost Internet connection");
		}
		
		// Logged once per tap on every path, with whatever status or error was recorded.
		Amplitude.logEvent("Reset Password Request is initiated",eventProperties);
	}
	
	/**
	 * Takes the username as its only parameter and returns the server's reply or error text;
	 * onPreExecute and onPostExecute do nothing, since the caller reads the result through get().
	 */
	public class PasswordActivity extends AsyncTask<String, Void, String> 
	{

		/**
		 * Used only to build the DeviceInfo whose bindIds value is sent as deviceId.
		 */
		private Context context;
		
		
		public PasswordActivity(Context c)
		{
			this.context = c;
		}

		@Override
		protected void onPreExecute() 
		{
			
		}

		@Override
		protected String doInBackground(String... params) 
		{
			String output=null;
			
			try {
				String username = params[0];
				String url = MainActivity.base_url + "api/passwordRequestPost"; 

				// A fresh random id is sent with every request.
				String requestId = UUID.randomUUID().toString();
				String deviceId=new DeviceInfo(context).bindIds();
				
				
				
				// The token is built before the POST; if building it throws, the catch below
				// returns the error text instead of sending anything.
				String token=getResetToken(username);
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);
				client.getParams().setParameter("http.useragent",
						System.getProperty("http.agent"));

				List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
				urlParameters.add(new BasicNameValuePair("token", token));
				urlParameters.add(new BasicNameValuePair("username", username));
				urlParameters.add(new BasicNameValuePair("requestId", requestId));

		    	urlParameters.add(new BasicNameValuePair("deviceId", deviceId));
				
				// The body is form-encoded with four fields: token, username, requestId and
				// deviceId.
				post.setEntity(new UrlEncodedFormEntity(urlParameters));

				HttpResponse response = client.execute(post);

				BufferedReader in = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));
				
				// Only the first line is kept; an empty body yields "".
				StringBuffer sb = new StringBuffer("");

				// the server answers with a single line
				String line = in.readLine();
				if (line != null) {
					sb.append(line);
				}

				in.close();
				
                output = sb.toString();
				
            }
			
	        catch (Exception e) 
			{
	        	Crashlytics.logException(e);
	            // The "Exception: " prefix is what requestPassword's contains("Exception") branch
	            // matches.
	            output="Exception: " + e.getMessage();
	        }
			
			return output;
		}

		@Override
		protected void onPostExecute(String result)
		{
			
		}
		
		
		/**
		 * Builds a JWT whose canonical part lists the username, the device details serialized by
		 * Gson, the HTTP method and the API path. That part is passed with the endpoint URL, an
		 * issuer and a secret derived from the username to JwtBuilder.
		 */
		public String getResetToken(String username) throws Exception {

			List<NameValuePair> dInfo = new ArrayList<NameValuePair>();
			dInfo.add(new BasicNameValuePair("os", osName));
			dInfo.add(new BasicNameValuePair("platformVersion", version));
			dInfo.add(new BasicNameValuePair("model", model));
			dInfo.add(new BasicNameValuePair("modelVersion", device));
			dInfo.add(new BasicNameValuePair("isRooted", isRooted.toString()));
			dInfo.add(new BasicNameValuePair("isEmulator", isEmulator
					.toString()));
			dInfo.add(new BasicNameValuePair("appVersion", appVersion));

			String deviceInfo = new Gson().toJson(dInfo);

			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			urlParameters.add(new BasicNameValuePair("username", username));
			urlParameters.add(new BasicNameValuePair("deviceInfo", deviceInfo));
			urlParameters.add(new BasicNameValuePair("method", "post"));
			urlParameters.add(new BasicNameValuePair("apiPath",
					"/api/passwordRequestPost"));

			String canonicalUrl = new Gson().toJson(urlParameters);

			// Uses the same address that doInBackground posts to, so the token is tied to the
			// endpoint actually called.
			String uri = MainActivity.base_url + "api/passwordRequestPost";

			String issuer = "YOUR_JWT_ISSUER";

			// The secret depends on the username, so each user's token is signed with a different
			// value.
			String shared_secret = JwtBuilder
					.signHmac256(username, "YOUR_RESET_REQUEST_SECRET");

			String jwt = JwtBuilder.generateJWTToken(uri,
					canonicalUrl, issuer, shared_secret);
			
			return jwt;

		}
	}

}
