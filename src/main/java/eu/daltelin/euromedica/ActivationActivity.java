package eu.daltelin.euromedica;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the Activation Activity of the Android application.
 */
public class ActivationActivity extends Activity {

    /**
     * Sent as the domain identifier in every activation request built by this activity.
     */
    public static final String DOMAIN_ID = "105";
    /**
     * Same preference file name that AlertActivity reads; both activities must keep it identical
     * or the stored systemId is not found.
     */
    public static final String ACTIVATION_DATA_NAME = "Euromedica_actInfo";

    /**
     * Handles a click on the Back button of the Android smartphone.
     * Terminates the activity.
     */
    @Override
    public void onBackPressed() {

        finish();
    }
    
    /**
     * Handles the creation of the Activity by setting the available views and their handlers up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
       
		final TextView txtPIN = (TextView) findViewById(R.id.txtPIN);
		final TextView txtPass = (TextView) findViewById(R.id.txtPass);
        final Button button = (Button) findViewById(R.id.btnActivate);
       
		Button btn_activate = (Button) findViewById(R.id.btnActivate);
		btn_activate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		
			    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			    
			    // The device identifier comes from the telephony service, so the request carries
			    // the same id that AlertActivity later sends with alerts and sound uploads.
			    Activation newActivation = new Activation(txtPIN.getText().toString(), txtPass.getText().toString(), tm.getDeviceId(),
			    		DOMAIN_ID);			    				    
			    new Register("https://api.dispatch.example:8181/hwapi/v1/activate").execute(newActivation.toJSON());	        	
			}
		});

		Button cnt_activate = (Button) findViewById(R.id.btn_Continue);
		cnt_activate.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Marks the first run as done, so this screen is skipped on the next start only if the
			// launch activity checks this flag.
			SharedPreferences actInfoPref = getSharedPreferences("Euromedica_actInfo", 0);
            actInfoPref.edit().putBoolean("firstrun", false).commit();
			
	        Intent mainIntent = new Intent(ActivationActivity.this, MainActivity.class);
	        ActivationActivity.this.startActivity(mainIntent);
	        	        	        	        	      
		}
	  });               

    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
    	// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	// Handle action bar item clicks here. The action bar will automatically handle clicks on the
        // Home/Up button, so long as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
     
        if (id == R.id.action_settings) {
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
 

   
    // Activation Request ...
    private class Register extends HTTPPost {
    	
    	/**
    	 * Created together with the task, so each Register instance owns one dialog; a new
    	 * Register is built per click.
    	 */
    	private ProgressDialog Dialog = new ProgressDialog(ActivationActivity.this);

    	public Register(String url) {
    		super(url);    		
    	}

    	/* A nice Progress dialog is shown while waiting for activation confirmation and data. */    	
    	@Override
    	protected void onPreExecute() {
    	    Dialog.setCanceledOnTouchOutside(false);
    	    Dialog.setMessage("Ενεργοποίηση εφαρμογής...");
    	    Dialog.show();           
    	}

    	@Override
        protected void onPostExecute(String result) {
    		
    		// Dismissed before parsing so the dialog never stays open when the response is not
    		// valid JSON.
    		Dialog.dismiss();
    			
    	    try {
    			// A null or non-JSON result raises JSONException, which is only logged; the user
    			// then sees no message.
    			JSONObject json = new JSONObject(result);

    			// A response with errorCode is treated as a failure even if it also carries
    			// activation fields; nothing is stored in that case.
    			if (json.has("errorCode")) {
    			    Toast.makeText(getBaseContext(), json.getString("errorMsg"), Toast.LENGTH_LONG).show();    				    			   
    			}
    			else 
    			{
    				// Store activation response data (in new Euromedica_actInfo Preference)
    				SharedPreferences actInfoPref = getSharedPreferences("Euromedica_actInfo", 0);

    				SharedPreferences.Editor editor = actInfoPref.edit();
    				// Every field is read with getString, so one missing key throws before commit
    				// and none of the values are saved.
    				editor.putString("systemId", json.getString("systemId"));
    				editor.putString("domainId", json.getString("domainId"));
    				editor.putString("contractId", json.getString("contractId"));
    				editor.putString("expDate", json.getString("expDate"));
    				editor.putString("customerName", json.getString("customerName"));    				    				
    				// commit writes synchronously, so the stored values exist before the
    				// application restarts below.
    				editor.commit();
    				
    				finish();
    				// Restart the application from its launch activity
    			    Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
    			    // CLEAR_TOP removes activities above the launch activity so the restarted flow
    			    // starts from a clean stack.
    			    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			    startActivity(i);    			   
    			}
    			
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}  	    
    	}		
     }    
}
