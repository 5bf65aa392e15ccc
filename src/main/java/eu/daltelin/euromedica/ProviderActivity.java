/*
 * Fetches one provider's record as a JSON object over HTTPS in a background task, then fills the
 * provider screen and wires route and call buttons from it. onCreate reads the provider id from
 * the launching intent and starts the task. The task shows a modal progress dialog, reads the
 * whole response into one string off the UI thread, and parses it in onPostExecute into a 13-slot
 * string array. Any read or parse failure shows a toast and leaves that array null, which stops
 * the screen from being filled.
 */
package eu.daltelin.euromedica;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderActivity extends ActionBarActivity {
	/**
	 * Provider id parsed from the intent's "id" extra; it becomes the last path segment of the
	 * request URL.
	 */
	int provider;
	public static final String ACTIVATION_DATA_NAME = "Euromedica_actInfo";	
	/**
	 * Parsed fields by fixed index: 1 name, 2 specialty, 3 to 5 address, postal code and city, 6
	 * and 7 latitude and longitude, 9 details, 10 to 12 phones. It stays null until a response
	 * parses.
	 */
	String[] providerArr;
	/**
	 * The provider request, whose loading dialog is dismissed with this screen in onDestroy.
	 */
	GetProvider getProvider;
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provider);
		// The extra must be a decimal integer string; a missing or non-numeric value makes
		// parseInt throw here, before any request starts.
		provider = Integer.parseInt(getIntent().getStringExtra("id"));
		String serverURL = "https://api.clinic.example:8181/hwapi/v1/provider/get/"+provider;
		getProvider = new GetProvider();
		getProvider.execute(serverURL);
	}

	@Override
	protected void onDestroy() {
		// Dismissed with the screen, so that a later reply does not dismiss it from a destroyed activity.
		getProvider.Dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		SharedPreferences settings = getSharedPreferences(ACTIVATION_DATA_NAME, Context.MODE_PRIVATE);	
		String cardID = settings.getString("contractId", "");
		
		// No stored contract id selects the alternate menu; any non-empty value selects the main
		// menu.
		if(cardID.isEmpty() == true){
			getMenuInflater().inflate(R.menu.menu_alt, menu);
		}
		else {
			getMenuInflater().inflate(R.menu.menu_main, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// The checks are independent, and every selection still reaches the superclass handler.
		if (id == R.id.action_card) {
			startActivity(new Intent(ProviderActivity.this, CardActivity.class)); //goto card activity
		}
		if (id == R.id.action_settings) {
			startActivity(new Intent(ProviderActivity.this, SettingsActivity.class)); //goto data settings activity
		}
		if (id == R.id.action_about) {
			startActivity(new Intent(ProviderActivity.this, AboutActivity.class)); //goto about activity 
		}

		return super.onOptionsItemSelected(item);
	}
	class GetProvider extends AsyncTask<String, Void, Void> { 
		private String Content; 
		private String Error = null;
		private ProgressDialog
		Dialog = new ProgressDialog(ProviderActivity.this);

		protected void onPreExecute() { 
			// NOTE: You can call UI Element here. 
			Dialog.setCanceledOnTouchOutside(false);
			Dialog.setMessage("Ανάκτηση στοιχείων ιατρού. \nΠαρακαλώ περιμένετε..."); Dialog.show(); 
		} 

		@Override 
		protected Void doInBackground(String... urls) { 
			BufferedReader reader = null; 
			URL url;
			try { 
				 url = new URL(urls[0]); 
				 HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();  

				// Send GET data request
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())); 
				String line="";
					
				StringBuilder sb = new StringBuilder();
				// A failure while reading lines is caught here and recorded in Error, so
				// onPostExecute sees the same failure path as a failed connection.
				try {
					while ((line = reader.readLine()) != null) { 
						sb.append(line); 
						} 
					Content = sb.toString(); 
					Content.replace("[", ""); 
					Content.replace("]", ""); 
				} 	
				catch (Exception ex) 
				{ 
					Error = ex.toString(); 
				} 
				return null; 
			} 
			catch (Exception ex) 
			{ 
				Error = ex.toString(); 
				return null; 
			} 

		} 

		protected void onPostExecute(Void unused) { 
			// NOTE: You can call UI Element here. 

			Dialog.dismiss(); 

			// On any recorded error, providerArr is never assigned, so the null check below ends
			// the method after the toast.
			if (Error != null) { 
				Toast.makeText(ProviderActivity.this.getBaseContext(), "Unable to get data from server", Toast.LENGTH_SHORT).show(); 

			} else { 
				// Show Response Json On Screen (activity) 

				try { 
					/****************** Start Parse Response JSON Data *************/ 

					JSONObject jsonMainNode = new JSONObject(Content);
					// A JSONException from the JSONObject constructor is thrown before this
					// assignment, which keeps providerArr null on a malformed response; optString
					// itself never throws and yields "" for missing keys.
					providerArr = new String[13];

					providerArr[0] = jsonMainNode.optString("id"); 
					providerArr[1] = jsonMainNode.optString("name"); 
					providerArr[2] = jsonMainNode.optString("specialty");  
					providerArr[3] = jsonMainNode.optString("address");  
					providerArr[4] = jsonMainNode.optString("postalcode");  
					providerArr[5] = jsonMainNode.optString("city");  
					providerArr[6] = jsonMainNode.optString("latitude"); 
					providerArr[7] = jsonMainNode.optString("longitude"); 
					providerArr[8] = jsonMainNode.optString("distance"); 
					providerArr[9] = jsonMainNode.optString("details"); 
					providerArr[10] = jsonMainNode.optString("appphone"); 
					providerArr[11] = jsonMainNode.optString("priphone"); 
					providerArr[12] = jsonMainNode.optString("altphone"); 
					 
					/****************** End Parse Response JSON Data *************/ 

				} catch (JSONException e) { 
					e.printStackTrace(); 
					Toast.makeText(ProviderActivity.this.getBaseContext(), "Unable to get data from server", Toast.LENGTH_SHORT).show(); 
				} 
			} 
			// Nothing to show when the download or parsing failed
			if (providerArr == null) {
				return;
			}
			TextView txt_providerName=(TextView)findViewById(R.id.provider_title);
			TextView txt_providerSpecialty=(TextView)findViewById(R.id.provider_specialty);
			TextView txt_providerAddress=(TextView)findViewById(R.id.provider_address);
			TextView txt_providerDetails=(TextView)findViewById(R.id.provider_details);
			TextView txt_providerPriPhone=(TextView)findViewById(R.id.provider_priphone);
			TextView txt_providerAltPhone=(TextView)findViewById(R.id.provider_altphone);

			// optString returns the text "null" for a JSON null, and replace strips every
			// occurrence, so a null name shows as empty.
			txt_providerName.setText(providerArr[1].replace("null", ""));
			txt_providerSpecialty.setText(providerArr[2].replace("null", ""));
			// Fallbacks differ per part: a null postal code shows as "0" and a null city as a
			// fixed place name, so street "null", code "null", city "null" displays as an empty
			// line, then "0, " followed by that name.
			txt_providerAddress.setText(providerArr[3].replace("null", "")+
					"\n"+providerArr[4].replace("null", "0")+", "+providerArr[5].replace("null", "ΕΛΛΑΔΑ"));
			txt_providerPriPhone.setText(providerArr[11].replace("null", ""));
			txt_providerAltPhone.setText(providerArr[12].replace("null", "")+"\n\n");
			
			// Details are written only when the value is not exactly "null"; otherwise the view
			// keeps its layout text.
			if(!"null".equals(providerArr[9])){
				txt_providerDetails.setText("\nΥπηρεσίες: "+providerArr[9].replace("null", "")+"\n\n");
			}
			// Calling button and adding a click listener
			Button provider_btnRoute = (Button) findViewById(R.id.provider_btnRoute);
			Button provider_btnCall = (Button) findViewById(R.id.provider_btnCall);
		
		 
			provider_btnRoute.setOnClickListener(
					new View.OnClickListener() {

						public void onClick(View v) {
							// The destination is "latitude,longitude" from slots 6 and 7, passed
							// as the daddr query value.
							Intent navigation = new Intent(android.content.Intent.ACTION_VIEW, 
									Uri.parse("http://maps.google.com/maps?daddr="+providerArr[6]+","+providerArr[7])); 
							// The intent is pinned to the maps app's activity by package and class
							// name, so no chooser appears.
							navigation.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"); 
							startActivity(navigation); 
						}
					});
			
			provider_btnCall.setOnClickListener(
					new View.OnClickListener() {

						public void onClick(View v) {
							
							// ACTION_CALL dials at once rather than opening the dialer, and it
							// uses slot 10, a number not shown among the displayed phones.
							Intent callIntent = new Intent(Intent.ACTION_CALL); 
							callIntent.setData(Uri.parse("tel:"+providerArr[10]));
							startActivity(callIntent); 
						}
					});
			
		} 
	}
}
