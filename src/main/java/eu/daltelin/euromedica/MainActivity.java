/*
 * The main screen of the app. On creation it reads the activation and user preferences and shows
 * the EULA. If a contractId is stored, it starts a background expiry check against the server and
 * sends the user to settings when the alias or primary phone is missing. It then registers for
 * location updates into the latitude and longitude fields, which the buttons pass to other
 * activities when tapped. The alert button offers activation, posts an Alert through SendAlert, or
 * opens AlertActivity, depending on the stored state and preferences. CheckExpiration compares the
 * server's expDate, or the stored one when the request fails, with today, and forces reactivation
 * once it has passed.
 */
package eu.daltelin.euromedica;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Position fields stay 0.0 until the first location update, so a button tapped before any fix
 * passes zeros.
 */
public class MainActivity extends ActionBarActivity {
	/**
	 * Shown while the first fix is awaited; the listener dismisses it on every update, which does
	 * nothing after the first.
	 */
	ProgressDialog locationDialog;
	/**
	 * Name of the private preferences file holding contractId, systemId and expDate; onCreate, the
	 * options menu and CheckExpiration each open it by this name.
	 */
	public static final String ACTIVATION_DATA_NAME = "Euromedica_actInfo";
	/**
	 * Set from the use_alternate preference in onCreate and never reset; only the third category
	 * button passes it on, as the "domain" extra.
	 */
	boolean alt_domain = false;
	/**
	 * Set true just before settings are opened for missing details; the profile check runs only
	 * while it is false.
	 */
	private boolean ready = false;
	/**
	 * Default shared preferences, assigned in onCreate before any button handler or SendAlert can
	 * read them.
	 */
	SharedPreferences userPref;	//User preferences
	/**
	 * Written by the location listener and read by the click handlers at tap time, so each tap
	 * sends the latest fix.
	 */
	double latitude, longitude;
	/**
	 * Receives the location updates from onCreate until onDestroy removes it.
	 */
	LocationListener locationListener;

	
	/**
	 * Sent as the domain query parameter of the expiry check.
	 */
	private final int DOMAIN_ID = 105;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}



	@Override
	public void onResume() {
		super.onResume();  // Always call the superclass method first
	}

	/**
	 * Stops updates reaching a destroyed activity; the null check covers the path where no
	 * provider was enabled and no listener was created.
	 */
	@Override
	protected void onDestroy() {
		if (locationListener != null)
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}

	/**
	 * Steps run in a fixed order: preferences first, because alt_domain and the activation check
	 * read them, then the EULA, the expiry and profile check, location setup, and finally the
	 * click handlers, which capture the final locals declared here.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final SharedPreferences Euromedica_actInfo = getSharedPreferences(ACTIVATION_DATA_NAME,
				MODE_PRIVATE);
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);


		userPref = PreferenceManager.getDefaultSharedPreferences(this);
		if(userPref.getBoolean("use_alternate", false))
			alt_domain = true;

		EULA eula = new EULA(this);
		eula.show();
		//------------ Check expiration date ---------------------
		SimpleDateFormat dft = new SimpleDateFormat("yyyyMMdd");
		Date today = new Date();
	
		//Check contractId to detect activation
		if(!Euromedica_actInfo.getString("contractId", "").isEmpty()){
			// Check expiration date
			new CheckExpiration().execute("https://api.provider.example:8181/hwapi/v1/activate/" + telephonyManager.getDeviceId() + "?domain=" + DOMAIN_ID);

			// Reached only when a contractId is stored. The expiry check is asynchronous, so this
			// profile check runs before its result arrives. getString with a null default returns
			// null for an absent key; calling isEmpty on it then throws NullPointerException, and
			// the catch handles that the same way as an empty value.
			try {
				if(!ready)
					if(userPref.getString("user_alias_name", null).isEmpty() || userPref.getString("user_primary_phone", null).isEmpty() ) {
						//Activation required settings if left empty
						Toast.makeText(getBaseContext(),"Παρακαλούμε συμπληρώστε ονοματεπώνυμο και τηλέφωνο",Toast.LENGTH_SHORT).show();
						ready= true;
						Intent setIntent = new Intent(this, SettingsActivity.class);
						startActivity(setIntent);
					}
			} catch (NullPointerException e){
				Toast.makeText(getBaseContext(),"Παρακαλούμε συμπληρώστε ονοματεπώνυμο και τηλέφωνο",Toast.LENGTH_SHORT).show();
				Intent setIntent = new Intent(this, SettingsActivity.class);
				startActivity(setIntent);
			}
		}

		//---------------- GPS / Network Locator ----------------------------------
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Both flags start false, so a provider whose check throws is treated as disabled.
		boolean gps_enabled=false,network_enabled=false;

		try{
			gps_enabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}catch(Exception ex){
			//do nothing...
		}
		try{
			network_enabled=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}catch(Exception ex){
			//do nothing...
		}
		//don't start listeners if no provider is enabled
		if(!gps_enabled && !network_enabled){
			// With neither provider enabled, no listener is registered and the coordinates stay
			// 0.0; the dialog offers the system location settings, and Cancel only closes it.
			AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
			dialog.setMessage(getResources().getString(R.string.gps_network_not_enabled));
			dialog.setPositiveButton(getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
				}
			});
			dialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {

				}
			});
			dialog.show();
		}
		else{
			// Cannot be dismissed by touching outside, so it stays up until the first update
			// arrives.
			locationDialog = new ProgressDialog(MainActivity.this);
			locationDialog.setCanceledOnTouchOutside(false);
			locationDialog.setMessage("Έυρεση τρέχουσας τοποθεσίας...");
			locationDialog.show();
			// Stores each fix and closes the progress dialog; the status and provider callbacks
			// are ignored.
			locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					setLatitude(location.getLatitude());
					setLongitude(location.getLongitude());
					locationDialog.dismiss();
				}
				public void onStatusChanged(String s, int i, Bundle b) {
				}
				public void onProviderDisabled(String s) {
				}
				public void onProviderEnabled(String s) {
				}
			};

			// Updates come at most every 5000 ms, and only after a move of at least 10 metres, from the
			// network provider, or from GPS when only GPS is enabled.
			locationManager.requestLocationUpdates(network_enabled ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER,
					5000,  // 5 sec
					10, locationListener);
		}
		
		final ImageButton btn_callCtg1 = (ImageButton) findViewById(R.id.btn_callCtg1);
		btn_callCtg1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent specialtyIntent = new Intent( MainActivity.this, SpecialtiesActivity.class );
				// The id extra is an int here, while the second button sends "id" as a String and
				// its category under "cid", so receivers must read these extras with different
				// types.
				specialtyIntent.putExtra("id", 1); 
				specialtyIntent.putExtra("latitude", latitude);
				specialtyIntent.putExtra("longitude", longitude);
				startActivity(specialtyIntent);
			}
		});
		
		final ImageButton btn_callCtg2 = (ImageButton) findViewById(R.id.btn_callCtg2);
		btn_callCtg2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent providersIntent = new Intent( MainActivity.this, ProvidersActivity.class );
				providersIntent.putExtra("id", "2004");
				providersIntent.putExtra("cid", 2);
				providersIntent.putExtra("latitude", latitude);
				providersIntent.putExtra("longitude", longitude);
				startActivity(providersIntent);
			}
		});
		
		final ImageButton btn_callCtg3 = (ImageButton) findViewById(R.id.btn_callCtg3);
		btn_callCtg3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent specialtyIntent = new Intent( MainActivity.this, SpecialtiesActivity.class );
				specialtyIntent.putExtra("id", 3); 
				specialtyIntent.putExtra("latitude", latitude);
				specialtyIntent.putExtra("longitude", longitude);
				// The only button that passes the alt_domain flag.
				specialtyIntent.putExtra("domain", alt_domain); 
				startActivity(specialtyIntent);
			}
		});
		
		final ImageButton btn_getCard = (ImageButton) findViewById(R.id.btn_getCard);
		btn_getCard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent cardIntent = new Intent( MainActivity.this, CardActivity.class );
				startActivity(cardIntent);
			}
		});
		
		final ImageButton btn_Alert = (ImageButton) findViewById(R.id.btn_Alert);
		btn_Alert.setOnClickListener(new View.OnClickListener() {
			// Branches on activation state. Without a contractId it offers activation; otherwise
			// it builds an Alert and either posts it or hands off to AlertActivity.
			public void onClick(View v) {
				//Check if the service is activated
				if (Euromedica_actInfo.getString("contractId", "").isEmpty()) {
					//Service no activated - Present screen
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MainActivity.this);
					dlgAlert.setTitle("Ενημέρωση");
					dlgAlert.setMessage("Για να χρησιμοποιήσετε αυτή τη λειτουργία, παρακαλούμε ενεργοποιήστε την εφαρμογή.\n" +
							"Θα απαιτηθούν τα στοιχεία πρόσβασης που σας έχουν δοθεί από τη Caremont.\n\n" +
							"Σας ευχαριστούμε" );                   
					dlgAlert.setPositiveButton("ΕΝΕΡΓΟΠΟΙΗΣΗ", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent  actIntent = new Intent(MainActivity.this, ActivationActivity.class);
							startActivity(actIntent);
							// Finishing removes this screen from the back stack, so leaving
							// ActivationActivity does not return to this instance.
							finish();
						}
					});
					dlgAlert.setNegativeButton("ΑΚΥΡΩΣΗ",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					dlgAlert.setCancelable(true);
					 dlgAlert.create().show();
				}
				else { //Activated Service
					// Seconds since the epoch; the same value is used as both the generation time
					// and the send time.
					long unixTime = System.currentTimeMillis() / 1000L;
					Alert alert = new Alert();
					alert.setDeviceId(telephonyManager.getDeviceId());
					alert.setSystemId(Long.parseLong(Euromedica_actInfo.getString("systemId","")) );
					alert.setAlertCode(1);
					alert.setLatitude(latitude);
					alert.setLongitude(longitude);
					alert.setReqLang(userPref.getString("language", null));
					alert.setPriPhone(userPref.getString("user_primary_phone", null));
					alert.setAltPhone(userPref.getString("user_alternate_phone", null));
					alert.setAlias(userPref.getString("user_alias_name", null));
					// default_action is stored as text and parsed to an int, 0 when absent.
					alert.setActReq(Integer.parseInt(userPref.getString("default_action", "0")));
					alert.setGenTime(unixTime);
					alert.setSntTime(unixTime);

					// When send_immediate is set, the alert's JSON form is posted straight away;
					// otherwise AlertActivity receives only the coordinates.
					if(userPref.getBoolean("send_immediate", false)){
						new SendAlert("https://api.provider.example:8181/hwapi/v1/alert").execute(alert.toJSON());
					}else{
						Intent recIntent = new Intent( MainActivity.this, AlertActivity.class );
						recIntent.putExtra("latitude",latitude);
						recIntent.putExtra("longitude",longitude);
						startActivity(recIntent);
					}
				}
			}
		});
		
		final ImageButton btn_getOffers = (ImageButton) findViewById(R.id.btn_getOffers);
		btn_getOffers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent  offersIntent = new Intent(MainActivity.this, NewsActivity.class);
				startActivity(offersIntent);
			}
		});

	}

	/**
	 * Android builds this menu when it is first needed and then reuses it unless it is
	 * invalidated, so the choice reflects the activation state at that time.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		final SharedPreferences Euromedica_actInfo = getSharedPreferences(ACTIVATION_DATA_NAME,
				MODE_PRIVATE);
		//Check if service is activated
		if (Euromedica_actInfo.getString("contractId", "").isEmpty())
			getMenuInflater().inflate(R.menu.menu_alt, menu); //Not Activated
		else
			getMenuInflater().inflate(R.menu.menu_main, menu); //Activated

		return true;
	}

	/**
	 * The checks are independent ifs, and each id matches at most one of them; the result of super
	 * is always returned, so items not handled here still reach the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.action_card) {
			Intent cardIntent = new Intent( MainActivity.this, CardActivity.class );
			startActivity(cardIntent);
		}
		if (id == R.id.action_activate) {
			Intent actIntent = new Intent( MainActivity.this, ActivationActivity.class );
			startActivity(actIntent);
		}
		if (id == R.id.action_settings) {
			Intent setIntent = new Intent( MainActivity.this, SettingsActivity.class );
			startActivity(setIntent);
		}
		if (id == R.id.action_about) {
			Intent aboutIntent = new Intent( MainActivity.this, AboutActivity.class );
			startActivity(aboutIntent);
		}

		return super.onOptionsItemSelected(item);
	}

	//---AsyncTask to determine contract expiry date
	class CheckExpiration extends AsyncTask<String, Void, Void> {
		/**
		 * Set after any exception during connection or reading; onPostExecute uses it to choose
		 * the stored-date fallback.
		 */
		private String Error = null;
		/**
		 * The response lines joined into one string, used only when Error stays null.
		 */
		private String Content;
		/**
		 * Created when the task is constructed, which happens on the UI thread in onCreate.
		 */
		private ProgressDialog Dialog = new ProgressDialog(MainActivity.this);
		protected void onPreExecute() {
			//Set the message
			Dialog.setCanceledOnTouchOutside(false);
			Dialog.setMessage("Έλεγχος εφαρμογής. \nΠαρακαλώ περιμένετε...");
			Dialog.show();
		}

		/**
		 * Runs off the UI thread and writes only Error and Content, which onPostExecute reads
		 * afterwards. Only urls[0] is used. Failures are recorded in Error instead of being
		 * thrown.
		 */
		@Override
		protected Void doInBackground(String... urls) {
			try {
		        /* forming th java.net.URL object */
				URL url = new URL(urls[0]);

				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				try {
					while ((line = reader.readLine()) != null) {
						// Lines are joined without separators, which JSON parsing does not need.
						sb.append(line + "");
					}
					// assign response message to content var
					Content = sb.toString();
				} catch (Exception ex) {
					Error = ex.getLocalizedMessage();
				}
			} catch (Exception ex) {
				Error = ex.getMessage();
			}
			return null;

		}
		/**
		 * Runs on the UI thread. A stored yyyyMMdd date parses to midnight at its start, so
		 * today.after is true for the whole of that day: the app counts as expired on the expiry
		 * day itself. If no date is stored, the fallback default is parsed instead and any current
		 * date counts as expired.
		 */
		protected void onPostExecute(Void unused) {
			SimpleDateFormat dft = new SimpleDateFormat("yyyyMMdd");
			Date today = new Date();

			Dialog.dismiss();            if (Error != null) {
			try {
				// Fall back to the locally stored expiration date
				final SharedPreferences Euromedica_actInfo = getSharedPreferences(ACTIVATION_DATA_NAME,
						MODE_PRIVATE);
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				Date checkDate = dft.parse(Euromedica_actInfo.getString("expDate", "19700101"));

				if (today.after(checkDate)) {
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MainActivity.this);
					dlgAlert.setTitle("Έλεγχος ισχύως");
					dlgAlert.setMessage("Ο χρόνος χρήσης της εφαρμογής έχει λήξει. Παρακαλούμε ενεργοποιήστε εκ νέου την εφαρμογή μετά την αποκατάσταση της σύνδεσης");
					dlgAlert.setPositiveButton("ΕΝΕΡΓΟΠΟΙΗΣΗ", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent  actIntent = new Intent(MainActivity.this, ActivationActivity.class);
							startActivity(actIntent);
							finish();
						}
					});
					// Not cancelable, so the only way out is the button, which opens activation
					// and closes this screen.
					dlgAlert.setCancelable(false);
					dlgAlert.create().show();

				}
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			// Shown on every failed request, together with the expiry dialog when that dialog also
			// appears.
			Toast.makeText(getBaseContext(),"Αδύνατη η επικοινωνία με το διακομιστή",Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonResponse;
			try {
				jsonResponse = new JSONObject(Content);
				JSONObject check = jsonResponse;

				// optString returns an empty string for a missing key, and parsing it throws
				// ParseException. That exception is caught below, so in that case neither the
				// dialog nor the store happens.
				Date checkDate = dft.parse(check.optString("expDate").toString());

				// The expiry dialog does not stop execution, so the server's date is stored either
				// way.
				if (today.after(checkDate)) {
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MainActivity.this);
					dlgAlert.setTitle("Έλεγχος ισχύως");
					dlgAlert.setMessage("Ο χρόνος χρήσης της εφαρμογής έχει λήξει. Παρακαλούμε ενεργοποιήστε εκ νέου την εφαρμογή");
					dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent  actIntent = new Intent(MainActivity.this, ActivationActivity.class);
							startActivity(actIntent);
							finish();
						}
					});
					dlgAlert.setCancelable(false);
					dlgAlert.create().show();
				}
				// This is the same file named by ACTIVATION_DATA_NAME, under a different local
				// name. commit writes synchronously, so later reads by the fallback path see the
				// new date.
				SharedPreferences Generali_actInfo = getSharedPreferences(ACTIVATION_DATA_NAME,
						MODE_PRIVATE);
				// Store new values
				SharedPreferences.Editor editor = Generali_actInfo.edit();
				editor.putString("expDate", check.optString("expDate").toString());
				// Commit changes
				editor.commit();

				return;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		}
	}


	/**
	 * Passes the target URL to HTTPPost; the reply arrives in onPostExecute as a String.
	 */
	private class SendAlert extends HTTPPost{
		/**
		 * Built once per task and shown only on a reply containing a refCode.
		 */
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(MainActivity.this);
		private ProgressDialog Dialog = new ProgressDialog(MainActivity.this);
		public SendAlert(String toURL) {
			super(toURL);
		}
		protected void onPreExecute() {
			// With send_silent set, no progress dialog is shown at all.
			if(!userPref.getBoolean("send_silent", false)){
				//Set the message
				Dialog.setCanceledOnTouchOutside(false);
				Dialog.setMessage("Αποστολή ειδοποίησης...");
				Dialog.show();
			}
		}
		@Override
		protected void onPostExecute(String result) {
			// In silent mode the reply is not examined, and the activity closes without dismissing
			// a dialog, since none was shown.
			if(userPref.getBoolean("send_silent", false)){
				finish();
			}else {
				Dialog.dismiss();
				try {
					// A failed request gives a null result, parsed as an empty reply.
					JSONObject json = new JSONObject(result == null ? "" : result);
					// refCode is checked first, so a reply that carries both refCode and errorCode
					// is reported as a success.
					if (json.has("refCode")) {
						//ref code is good
						dlgAlert.setTitle("Επιτυχής αποστολή");
						dlgAlert.setMessage("Κωδικός αναφοράς: " + json.getString("refCode"));
						dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						dlgAlert.create().show();

					} else if (json.has("errorCode")) {
						// This assumes errorMsg accompanies errorCode. getString throws
						// JSONException otherwise, which reports an unspecified failure.
						Toast.makeText(getBaseContext(), "Ανεπιτυχής αποστολή: " + json.getString("errorMsg"), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getBaseContext(), "Ανεπιτυχής αποστολή λόγω απροσδιόριστου σφάλματος", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Any parse failure, including the empty reply used for a null result, ends in
					// this generic failure toast.
					Toast.makeText(getBaseContext(), "Ανεπιτυχής αποστολή λόγω απροσδιόριστου σφάλματος", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

}
