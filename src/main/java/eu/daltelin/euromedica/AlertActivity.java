package eu.daltelin.euromedica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the Alert Activity of the Android application
 */
public class AlertActivity extends Activity {

	/**
	 * Must match ActivationActivity.ACTIVATION_DATA_NAME, where the systemId is stored after
	 * activation.
	 */
	public static final String ACTIVATION_DATA_NAME = "Euromedica_actInfo";
	CountDownTimer alertTimer;
	SharedPreferences userPref;
    TelephonyManager telephonyManager;

	double latitude = 0.0;
	double longitude = 0.0;

	/**
	 * Tracks the record button state only; stopRecording itself relies on recorder being non-null.
	 */
	boolean recording = false;
	/**
	 * Set once recording has started and never cleared, so a sound upload follows a successful
	 * alert even after a stopped recording.
	 */
	boolean hasSound = false;
	
	/**
	 * Filled from the alert response and read by SendSound, so the sound upload must start only
	 * after the alert reply arrives.
	 */
	String refCode = null;
	
	private static final String AUDIO_RECORDER_FOLDER = "Euromedica";    
    private MediaRecorder recorder = null;   

    /* The listener that receives and displays recording error messages. */ 
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {    	
    	public void onError(MediaRecorder mr, int what, int extra) {
            Toast.makeText(AlertActivity.this, "Error: " + what + ", " + extra, Toast.LENGTH_SHORT).show();
        }
    };
    
    /* The listener that receives and displays recording warning messages. */ 
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {    	
    	public void onInfo(MediaRecorder mr, int what, int extra) {
            Toast.makeText(AlertActivity.this, "Warning: " + what + ", " + extra, Toast.LENGTH_SHORT).show();
        }
    };


    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.activity_alert);

		// Retrieve user preferences from the default preference file
		userPref = PreferenceManager.getDefaultSharedPreferences(this);

		// Fetch stored activation information (System ID)
		SharedPreferences actInfoPref = getSharedPreferences(ACTIVATION_DATA_NAME, MODE_PRIVATE);

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// Get received GPS coordinates from intent parameters.
		latitude = getIntent().getDoubleExtra("latitude", latitude);
		longitude = getIntent().getDoubleExtra("longitude", longitude);
		
		// Fill-in all Alert message, parts of it obtained from settings and preferences
		final Alert newAlert = new Alert();
		newAlert.setDeviceId(telephonyManager.getDeviceId());
		// Throws NumberFormatException when no activation has stored a systemId, because the
		// default is an empty string.
		newAlert.setSystemId(Long.parseLong(actInfoPref.getString("systemId", ""))); // SystemId stored in the Euromedica_actInfo obtained from the activation
		newAlert.setAlertCode(1);
		newAlert.setLatitude(latitude);
		newAlert.setLongitude(longitude);
		newAlert.setReqLang(userPref.getString("language", null));
		newAlert.setPriPhone(userPref.getString("user_primary_phone", null));
		newAlert.setAltPhone(userPref.getString("user_alternate_phone", null));
		newAlert.setAlias(userPref.getString("user_alias_name", null));
		newAlert.setActReq(Integer.parseInt(userPref.getString("default_action", "0")));
		// Generation and send times are in seconds; the send time is set again just before each
		// send.
		newAlert.setGenTime(System.currentTimeMillis() / 1000);
		newAlert.setSntTime(System.currentTimeMillis() / 1000);
		
		final Button sendBtn = (Button) findViewById(R.id.btnSend);	
		final Button cancelBtn = (Button) findViewById(R.id.btnCancel);
		final Button recBtn = (Button) findViewById(R.id.btnRec);
		
		// ALERT_TIMER length -> 10 seconds
		alertTimer = new CountDownTimer(10000, 1000) {
			final TextView txtSendCount = (TextView) findViewById(R.id.txtSendCount);

		    public void onTick(long millisUntilFinished) {
		    	// Example: 7400 ms left shows 7" because integer division drops the fraction.
		    	txtSendCount.setText(String.valueOf(millisUntilFinished / 1000) + "\"");
		    }
		    
		    public void onFinish() {
				txtSendCount.setText("");
				
		    	/* Time is out -> Send alertCode message! */
		    	stopRecording();

				newAlert.setSntTime(System.currentTimeMillis() / 1000);
		    	
			    new SendAlert("https://api.dispatch.example:8181/hwapi/v1/alert").execute(newAlert.toJSON());
		    }
		 }.start();
        		
		// Send Alert button handler
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		            // Cancel the counter and send the Alert immediately!
					alertTimer.cancel();

					stopRecording();

					newAlert.setSntTime(System.currentTimeMillis() / 1000);
					
					new SendAlert("https://api.dispatch.example:8181/hwapi/v1/alert").execute(newAlert.toJSON());
			}
		});

		/* Cancel button press handler -> cancels Alert Request and returns to main activity. */
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	alertTimer.cancel();  	// Cancel the counter
	        	stopRecording();   // Cancel recording (if running)
	        	
	        	Toast.makeText(getBaseContext(), "Ακύρωση αποστολής", Toast.LENGTH_LONG).show();
	        	
	     	    // Go back to the MainActivity
	 	        Intent mainIntent = new Intent(AlertActivity.this, MainActivity.class);
	 	        AlertActivity.this.startActivity(mainIntent);
	 	        // Finished after starting MainActivity so the alert screen is not left on the back
	 	        // stack.
	 	        AlertActivity.this.finish();
			}
		});

		/* Record start/stop button press handler -> starts/stops recording user's alertCode SOUND. */
		recBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!recording) {
	            	Toast.makeText(AlertActivity.this, "Έναρξη ηχογράφησης", Toast.LENGTH_SHORT).show(); 

					recording = true;         // Start recording.
					startRecording();
					recBtn.setText("Διακοπή Εγγραφής");
				} else {
					Toast.makeText(AlertActivity.this, "Διακοπή ηχογράφησης", Toast.LENGTH_SHORT).show(); 
					
					recording = false;        // Stop recording
					stopRecording();
					recBtn.setText("Νέα ηχογράφηση");							
				}			
			}
		});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
    	// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_alert, menu);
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
    
    /**
     * Start recording the emergency description of the user.
     */
    private void startRecording() {

    	// A new recorder is made on each start; the previous one was released in stopRecording.
    	recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(getFilename());
        
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);

        try {
            recorder.prepare();
            recorder.start();
            // Set only once recording has started, so a failed start uploads no stale or missing file.
            hasSound = true;		// Mark recording as done (to be sent up to server)
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            Toast.makeText(AlertActivity.this, "Error: " + e, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Stops recording of the emergency description.
     */
    private void stopRecording() {
    	
    	if (null != recorder) {
    	    // stop throws if start never succeeded, since recorder is still non-null after a failed
    	    // start, or if no sound was received yet; the recorder is released all the same.
    	    try {
    	        recorder.stop();
    	    } catch (RuntimeException e) {
    	        e.printStackTrace();
    	    }
    	    recorder.reset();
    	    recorder.release();
    	    // Cleared so later calls from the timer, buttons or Back do nothing.
    	    recorder = null;
    	}
    }
    
    /**
     * Returns the absolute path of the file that the recorder writes.  
     * 
     * @return The absolute path name of the file.
     */
    private String getFilename() {
    	
    	// Always the same file path, so each new recording overwrites the previous one.
    	String filepath = Environment.getExternalStorageDirectory().getPath();
        File file = new File(filepath, AUDIO_RECORDER_FOLDER);
        
        if (!file.exists()) 
        {
            file.mkdirs();
        }        
        return (file.getAbsolutePath() + "/alertAudio.mp4");
    }      
    
    /**
     * Handles a click on the Back button of the Android smartphone.
     * Terminates the activity and returns to the main screen.
     */
    @Override
    public void onBackPressed() {

        // The timer must be cancelled here or it would still send the alert after the activity is
        // gone.
        alertTimer.cancel();  // Cancel the counter    		
    	stopRecording();    // Cancel recording (if running)

    	// Terminate activity
        finish();    	

    	// Transition back to the MainActivity
        Intent mainIntent = new Intent(AlertActivity.this, MainActivity.class);
        AlertActivity.this.startActivity(mainIntent);
    }

    /**
     * Represents the sending of the recorded audio sample that describes the alert scenario.
     * The sending takes place by transmitting an HTTP request to the Dispatch System.
     */
    class SendSound extends AsyncTask<MultipartEntity, Void, String> {

    	private String url;
    	private HttpResponse response = null;
    	
    	public SendSound(String url)
        {
            setURL(url);
        }

	    public String getURL() {
	        return url;
	    }

	    public void setURL(String url) {
	        this.url = url;
	    }
    	
    	
	    @Override
	    protected void onPreExecute() {
	    	// Nothing to do.
	    } 	
	    
        @Override
        protected String doInBackground(MultipartEntity ... alert) {
            
        	HttpClient client = new DefaultHttpClient();
            HttpPost postSound = new HttpPost(url);           
           
            try {                     
            	MultipartEntity reqEntity = new MultipartEntity();

                /*  
                 * Attach the reference code, the device ID and the sound file
                 * to the multipart/form-data packet!
                 */
                reqEntity.addPart("refCode", new StringBody(AlertActivity.this.refCode));
                reqEntity.addPart("deviceId", new StringBody(telephonyManager.getDeviceId()));
                reqEntity.addPart("file", new FileBody(new File(getFilename())));
                
                postSound.setEntity(reqEntity);             
                              
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } 
           	                    
            try {
            	response = client.execute(postSound);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }        
                       
            String result = null;
            // No response when the request failed
            if (response != null) {
			    try {
				    result = EntityUtils.toString(response.getEntity(), "UTF-8");
			    } catch (IOException e) {
				    e.printStackTrace();
			    }
            }
			return (result);
        }

        @Override
        protected void onPostExecute(String result) {

        	// The upload result is not checked; the user gets no feedback on the sound upload.
        	return;
        }		
     } 
    
    private class SendAlert extends HTTPPost {
    	
    	/**
    	 * Built with the task, so each SendAlert has its own dialog builder.
    	 */
    	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(AlertActivity.this);
    	
    	private ProgressDialog Dialog = new ProgressDialog(AlertActivity.this);	

    	public SendAlert(String url) {
    		super(url);    		
    	}
    	
    	/* A nice Progress dialog is shown while waiting for alertCode sending confirmation
    	 * from server. 
    	 */
    	@Override
    	protected void onPreExecute() {

            // In silent mode no progress dialog is shown, and the reply is read only for the refCode
            // that a recorded sound is uploaded with.
            if (false == userPref.getBoolean("send_silent", false)) {
        		Dialog.setCanceledOnTouchOutside(false);
        	    Dialog.setMessage("Αποστολή ειδοποίησης...");
        	    Dialog.show();           
            }
    	}

    	@Override
        protected void onPostExecute(String result) {
    		    		
            if (false == userPref.getBoolean("send_silent", false)) {
        	    Dialog.dismiss();

        	    try {

        	    	// A failed request gives a null result; it is parsed as an empty reply, which
        	    	// throws JSONException like any unreadable reply and leaves the user on this screen.
        	    	JSONObject json = new JSONObject(result == null ? "" : result);

	    			if (json.has("refCode")) {
	    				AlertActivity.this.refCode = json.getString("refCode");
	    				
	    				// The sound upload is started only after a reference code is received,
	    				// because SendSound sends that code.
	    				if (true == AlertActivity.this.hasSound) {
	    			        new SendSound("https://api.dispatch.example:8181/hwapi/v1/upload/sound").execute();
	    				}
	    				
	    		        dlgAlert.setTitle("Επιτυχής αποστολή");
	    		        dlgAlert.setMessage("Κωδικός αναφοράς: " + json.getString("refCode"));	    						    		     
	    		        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
	    			        public void onClick(DialogInterface dialog, int which) {
	    			        	
	    		    	     	// Go back to the MainActivity
	    			 	        Intent mainIntent = new Intent(AlertActivity.this, MainActivity.class);
	    			 	        AlertActivity.this.startActivity(mainIntent);
	    			 	        AlertActivity.this.finish();
	    			        }
	    		         });
	    		         // Not cancelable, so the user can leave only through OK, which returns to
	    		         // MainActivity.
	    		         dlgAlert.setCancelable(false);
	    		         dlgAlert.create().show();
	    			    			    			   
	    			}
	    			else if (json.has("errorCode")) {
	    				Toast.makeText(getBaseContext(), "Ανεπιτυχής αποστολή: " + json.getString("errorMsg"), Toast.LENGTH_LONG).show();
	    			}
	    			else {
	    				Toast.makeText(getBaseContext(), "Ανεπιτυχής αποστολή λόγω απροσδιόριστου σφάλματος", Toast.LENGTH_LONG).show();
	    			}
    			
        	    } catch (JSONException e) {
        	    	e.printStackTrace();
        	    	Toast.makeText(getBaseContext(), "Ανεπιτυχής αποστολή λόγω απροσδιόριστου σφάλματος", Toast.LENGTH_LONG).show();
        	    }     	    
            } else {
        	    try {
        	    	JSONObject json = new JSONObject(result == null ? "" : result);
        	    	if (json.has("refCode") && true == AlertActivity.this.hasSound) {
        	    		AlertActivity.this.refCode = json.getString("refCode");
        	    		new SendSound("https://api.dispatch.example:8181/hwapi/v1/upload/sound").execute();
        	    	}
        	    } catch (JSONException e) {
        	    	e.printStackTrace();
        	    }
     	     	// Go back to the MainActivity
 	 	        Intent mainIntent = new Intent(AlertActivity.this, MainActivity.class);
 	 	        AlertActivity.this.startActivity(mainIntent);
 	 	        AlertActivity.this.finish();            	
            }
    	}	
    }
}
