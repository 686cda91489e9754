/*
 * Backs a list whose first row is a balance and payout header and whose other rows show one
 * install entry each, with thumbnail, title, package and status. getView inflates a fresh row per
 * call and, for the header, stores the balance text and pay button in fields that the click
 * listener later reads, so the header must be bound before the button is tapped. The listener
 * reads user values from the "MyPrefs" preferences, logs to Flurry, runs the Paypal task and waits
 * for its result string. It then updates the header and logs one Amplitude event with the outcome.
 */
package com.norvivel.rewards;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomInstalls extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;
	private List<Installs> installItems;
	/**
	 * Fetched from the AppController singleton when the adapter is built; getView fetches it again
	 * if it is still null.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	/**
	 * Set only while binding row 0 and read by ListItemClickListener, which needs the header's
	 * text and button.
	 */
	TextView balance;
	ConnectionDetector cd;
	Button getPaid;
	SharedPreferences sharedPrefs;

	@Override
	public boolean isEnabled(int position) {
	    // Returning false for every position makes no row selectable as a list item; the pay
	    // button still gets clicks through its own listener.
	    return false;
	}

	public CustomInstalls(Activity activity, List<Installs> feedItems) {
		this.activity = activity;
		this.installItems = feedItems;
	}

	@Override
	public int getCount() {

		// The count includes the header, so entry 0 of installItems is the header's data and a
		// size of 1 means no installs.
		return installItems.size();
	}

	@Override
	public Object getItem(int location) {
		return installItems.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The inflater is looked up once, on the first call, and then reused.
		if (inflater == null)
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int type = getItemViewType(position);
		System.out.println("getView " + position + " " + convertView + " type = " + type);
		
		int size=installItems.size();
		
		// the first row is the balance header, the rest are installed apps
		if (position==0) 
		convertView = inflater.inflate(R.layout.install_title, null);
		else 
		{
				// A new view is inflated on every call, so a recycled convertView passed in is
				// replaced rather than reused.
				convertView = inflater.inflate(R.layout.install_app_view, null);	
		}

		if (imageLoader == null)
			imageLoader = AppController.getInstance().getImageLoader();

		// Both row types read the entry at the same position; the header uses entry 0 for its
		// balance and processing values.
		Installs install = installItems.get(position);

		if (position!=0) 
		{
			NetworkImageView thumbNail = (NetworkImageView) convertView
					.findViewById(R.id.thumbnail);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView status = (TextView) convertView.findViewById(R.id.status);
			TextView packageName = (TextView) convertView
					.findViewById(R.id.donloadPackage);
			
	
			thumbNail.setImageUrl(install.getThumbnailUrl(), imageLoader);
	
			title.setText(install.getTitle());
			packageName.setText(install.getPackage());
			status.setText(install.getStatus());
			
			// Statuses are compared exactly; any other status keeps the layout's default
			// background and shows its own text, while "Failed" is shown as "Try Again".
			if(install.getStatus().equals("Pending"))
			{
				status.setBackgroundResource(R.drawable.pending_btn);
			}
			
			if(install.getStatus().equals("Failed"))
			{
				status.setBackgroundResource(R.drawable.failed_btn);
				status.setText("Try Again");
			}
		}
		else
		{
			balance=(TextView)convertView.findViewById(R.id.balShow);
			TextView startText=(TextView)convertView.findViewById(R.id.startText);
			TextView infoText=(TextView)convertView.findViewById(R.id.payText);
			getPaid=(Button)convertView.findViewById(R.id.payButton);
			TextView via=(TextView)convertView.findViewById(R.id.Via);
			LinearLayout layout= (LinearLayout) convertView.findViewById(R.id.balance_layout);
			ImageView logo=(ImageView)convertView.findViewById(R.id.paypal_logo);
			LinearLayout myApps= (LinearLayout) convertView.findViewById(R.id.myApps);
				
			// Both values arrive as strings and are parsed below, so text that is not a number
			// makes getView throw NumberFormatException.
			String bal=install.getBalance();
			String processing=install.getProcessing();
			
			if(size==1)
			{
				myApps.setVisibility(View.GONE);
			}
			
			// Traces: bal "12.50" with processing "0" enables the button; "12.50" with "1" only
			// shows "12.50USD"; "4.00" hides startText and shows "4.00 USD"; "0" just shows "0
			// USD".
			if (Float.parseFloat(bal)>0) 
			{	
 				// payout is only offered from 10 USD and when no request is processing
 				if(Float.parseFloat(bal)>=10.00 && Integer.parseInt(processing)==0)
				{
					startText.setVisibility(View.GONE);
					balance.setText(bal+" USD");
					infoText.setVisibility(View.GONE);
					via.setVisibility(View.VISIBLE);
					logo.setVisibility(View.VISIBLE);
					getPaid.setEnabled(true);
					getPaid.setBackgroundResource(R.drawable.loginsignup);
					getPaid.setOnClickListener(new ListItemClickListener());
				}
				
				else if (Float.parseFloat(bal)>=10.00 && Integer.parseInt(processing)==1) 
				{
					// This branch writes no space before USD and, like the two below, attaches no
					// click listener to the button here.
					balance.setText(bal+"USD");
				}

				else 
				{
					startText.setVisibility(View.GONE);
					balance.setText(bal+" USD");
				}					
			}
			
			else
			{
				balance.setText(bal+" USD");
			}
		}

		return convertView;
	}
	
	private class ListItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Connectivity is checked again on each tap, not taken from the state when the row was
			// bound.
			cd = new ConnectionDetector(activity.getApplicationContext());
			JSONObject eventProperties = new JSONObject();
		    sharedPrefs = activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
			
			if(cd.isConnectingToInternet())
			{

				Map<String, String> userParams = new HashMap<String, String>();
				// Missing keys come back as empty strings, which are still sent to Flurry and
				// Amplitude.
				String email = sharedPrefs.getString("nameKey", "");
			    String country = sharedPrefs.getString("country", "");
			    String downloads = sharedPrefs.getString("downloads", "");
			    String mbalance = sharedPrefs.getString("balance", "");
			    String earnings = sharedPrefs.getString("earnings", "");
			    String token = sharedPrefs.getString("token", "");
				userParams.put("user_email",email);
				userParams.put("country", country);
				userParams.put("download_count", downloads);
				userParams.put("total_earnings", earnings); 
				userParams.put("current_balance", mbalance);
				FlurryAgent.logEvent("Clicked on GetPaid Button",userParams);
				
				// The amount is taken from the header text: "12.50 USD" split on spaces gives
				// "12.50" in valObj[0], which relies on the space written in the payable branch.
				String val=balance.getText().toString();
				String user = sharedPrefs.getString("nameKey", "");
				String[] valObj=val.split(" ");
				
				try {
					
					eventProperties.put("Total Earnings", earnings);
					eventProperties.put("Current Balance", mbalance);
					eventProperties.put("Download Count", downloads);
					eventProperties.put("Amount", valObj[0]);
					
					// waits for the payout request to finish
					Paypal pay=new Paypal(activity);
					// get() blocks this click handler until the task returns; interruption or task
					// failure lands in the catch below.
					String res =  pay.execute(user,valObj[0], token).get();
					
					
					// On "done" the button is disabled and the balance reset to "0.00 USD" so the
					// same amount can't be requested twice from this view.
					if(res.equals("done"))
					{
						getPaid.setEnabled(false);
						getPaid.setBackgroundResource(R.drawable.getpaidisabled);
						balance.setText("0.00 USD");
						Toast.makeText(activity,"Your request is being processed. Thank You",Toast.LENGTH_SHORT).show();
						
						eventProperties.put("Status", "Success");
						
					}
					
					else if(res.contains("No address associated with hostname"))
					{
						Toast.makeText(activity,"Please check your internet connection",Toast.LENGTH_SHORT).show();
						eventProperties.put("Debit Error", res);
					}
					else if(res.contains("Exception"))
					{
						Toast.makeText(activity,"Please check your internet connection",Toast.LENGTH_SHORT).show();
						eventProperties.put("Debit Error", res);
					}
					else if(res.equals("invalid request"))
					{
						Toast.makeText(activity,"Invalid Api Request. Please try again.",Toast.LENGTH_SHORT).show();
						eventProperties.put("Debit Error", res);
					}
					else 
					{
						// Any other reply is shown to the user as it is.
						Toast.makeText(activity,res,Toast.LENGTH_SHORT).show();
						eventProperties.put("Debit Error", res);
					}
					
		}
			catch (Exception e)
			
			{       		
				// Properties put before the failure stay in eventProperties and are still logged
				// below.
				e.printStackTrace();				
				Toast.makeText(activity,e.getMessage(),Toast.LENGTH_SHORT).show();
				Crashlytics.logException(e);
				}
		}
		else
		{
			Toast.makeText(activity,"Lost Internet connection. Please try again.",Toast.LENGTH_SHORT).show();
			try {
				eventProperties.put("Debit Error", "Lost Internet connection");
			} catch (JSONException e) {
				e.printStackTrace();
				Crashlytics.logException(e);
			}
		}
		
			// Runs after every path, so each tap logs exactly one event, carrying either a status
			// or an error.
			Amplitude.logEvent("Get Paid Request is initiated",eventProperties);
		}
	}
}
