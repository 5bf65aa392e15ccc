package eu.daltelin.euromedica;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the news list fetched from the server, or forwards to MainActivity when the server returns
 * an empty array.
 */
public class NewsActivity extends ActionBarActivity {
	public static final String ACTIVATION_DATA_NAME = "Euromedica_actInfo";	
	String[][] newsArr;
	
	ArrayList<HashMap<String, String>> nlist = new ArrayList<HashMap<String, String>>();
	ListView newsList;
	/**
	 * The news request, whose loading dialog is dismissed with this screen in onDestroy.
	 */
	GetNews getNews;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);

		// Replaced on every create, so a recreated activity starts with an empty list instead of
		// rows left over from an earlier fetch.
		nlist = new ArrayList<HashMap<String, String>>();
		String serverURL = "https://api.clinic.example:8181/hwapi/v1/news/105";
		getNews = new GetNews();
		getNews.execute(serverURL);
	}

	@Override
	protected void onDestroy() {
		// Dismissed with the screen, so that a later reply does not dismiss it from a destroyed activity.
		getNews.Dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		SharedPreferences settings = getSharedPreferences(ACTIVATION_DATA_NAME, Context.MODE_PRIVATE);	
		// An empty contractId (also the default when none is stored) selects the alternate menu;
		// any stored value selects the main menu.
		String cardID = settings.getString("contractId", "");
		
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

		if (id == R.id.action_card) {
			startActivity(new Intent(NewsActivity.this, CardActivity.class)); //goto card activity
		}
		if (id == R.id.action_settings) {
			startActivity(new Intent(NewsActivity.this, SettingsActivity.class)); //goto data settings activity
		}
		if (id == R.id.action_about) {
			startActivity(new Intent(NewsActivity.this, AboutActivity.class)); //goto about activity 
		}

		return super.onOptionsItemSelected(item);
	}
	/**
	 * Fetches the raw response on a background thread, then parses and binds it on the UI thread
	 * in onPostExecute.
	 */
	class GetNews extends AsyncTask<String, Void, Void> { 
		private String Content; 
		private String Error = null;
		/**
		 * Built with the activity as its context, so the task must be created from the activity
		 * while it is alive; onDestroy dismisses it before the activity goes.
		 */
		private ProgressDialog
		Dialog = new ProgressDialog(NewsActivity.this);
		
		protected void onPreExecute() { 
			Dialog.setCanceledOnTouchOutside(false);
			Dialog.setMessage("Ανάκτηση νέων και προσφορών. \nΠαρακαλώ περιμένετε..."); Dialog.show(); 
		} 

		@Override 
		protected Void doInBackground(String... urls) { 
			BufferedReader reader = null; 
			URL url;
			try { 
				 // Only the first URL passed to execute is used; further arguments are ignored.
				 url = new URL(urls[0]); 
				 HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();  

				// Send GET data request
				reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())); 
				String line="";
					
				StringBuilder sb = new StringBuilder();
				try {
					while ((line = reader.readLine()) != null) { 
						sb.append(line); 
						} 
					// Lines are joined with no separator, so line breaks in the response are
					// dropped; JSON parsing does not depend on them.
					Content = sb.toString(); 
					Content.replace("[", ""); 
					Content.replace("]", ""); 
				} 	
				catch (Exception ex) 
				{ 
					// Any non-null Error makes onPostExecute show the failure toast and skip
					// parsing.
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

			if (Error != null) { 
				Toast.makeText(NewsActivity.this.getBaseContext(), "Δεν ήταν δυνατή η ανάκτηση νέων και προσφορών", Toast.LENGTH_SHORT).show(); 

			} else { 
				// Show Response Json On Screen (activity) 

				try { 
					/****************** Start Parse Response JSON Data *************/ 

					JSONArray jsonMainNode = new JSONArray(Content);

					// One row per array element with four columns in the order id, head, body,
					// date.
					newsArr = new String[jsonMainNode.length()][4];
					int lengthJsonArr = jsonMainNode.length();  
					// An empty array closes this screen and opens MainActivity instead of leaving
					// an empty list.
					if(lengthJsonArr<1){
						Toast.makeText(NewsActivity.this.getBaseContext(), "Δε βρέθηκαν νέα", Toast.LENGTH_SHORT).show(); 
						Intent mainIntent = new Intent(NewsActivity.this,MainActivity.class);
						NewsActivity.this.startActivity(mainIntent);
						NewsActivity.this.finish();
					}
					else{
						for(int i=0; i < lengthJsonArr; i++)  { 

							JSONObject jsonChildNode; 
							/******* Fetch node values **********/ 
							jsonChildNode = jsonMainNode.getJSONObject(i); 

							// optString returns an empty string for a missing key, so a row never
							// holds null.
							newsArr[i][0] = jsonChildNode.optString("id"); 
							newsArr[i][1] = jsonChildNode.optString("head"); 
							newsArr[i][2] = jsonChildNode.optString("body");
							newsArr[i][3] = jsonChildNode.optString("date"); 

							HashMap<String, String> map = new HashMap<String, String>();

							map.put("ID", newsArr[i][0]);
							map.put("HEAD", newsArr[i][1]);
							map.put("BODY", newsArr[i][2]);
							map.put("DATE", newsArr[i][3]);

							nlist.add(map);						
							newsList = (ListView) findViewById(R.id.news_list);

							// The from and to arrays pair by position: ID to pid, HEAD to head,
							// DATE to date, BODY to body, so both must be reordered together.
							ListAdapter adapter = new SimpleAdapter(NewsActivity.this, nlist,
									R.layout.list_news,
									new String[] { "ID", "HEAD", "DATE", "BODY" }, new int[] { R.id.pid, R.id.head, R.id.date, R.id.body });

							newsList.setAdapter(adapter);	 
						} 
					}
					/****************** End Parse Response JSON Data *************/ 

				} catch (JSONException e) { 
					// A malformed response leaves the list as far as it was filled.
					e.printStackTrace(); 
					Toast.makeText(NewsActivity.this.getBaseContext(), "Δεν ήταν δυνατή η ανάκτηση νέων και προσφορών", Toast.LENGTH_SHORT).show(); 
				} 
			} 
		} 
	}
}
