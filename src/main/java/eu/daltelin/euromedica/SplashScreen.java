package eu.daltelin.euromedica;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashScreen extends Activity
{
    /**
     * Same preferences file that the other activities read for "contractId".
     */
    public static final String ACTIVATION_DATA_NAME = "Euromedica_actInfo";
    // Set the splash screen display delay (in ms)
    private final int SPLASH_DISPLAY_LENGTH = 2000;
    /**
     * Holds the pending timer, which onPause removes so that only a screen in front moves on.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    public void onResume()
    {
        // The timer is posted in onResume and removed in onPause, so each return starts it afresh.
        super.onResume();
        // Check SharedPrefences for first run
        final SharedPreferences Euromedica_actInfo = getSharedPreferences(ACTIVATION_DATA_NAME, 0);

        // Run the tasks after the execution delay
        handler.postDelayed(new Runnable(){
            @SuppressLint("NewApi")
            @Override
            public void run() {
                // Set the activity to start after execution
                Intent mainIntent;

                // Activation is shown only when there is no contract id and "firstrun" is not yet
                // false. Once any launch reaches MainActivity, later launches skip activation even
                // without a contract.
                if(Euromedica_actInfo.getString("contractId","").isEmpty() && Euromedica_actInfo.getBoolean("firstrun",true)) {
                    mainIntent = new Intent(SplashScreen.this, ActivationActivity.class);
                }
                else {
                    // Set the first run flag to false
                    Euromedica_actInfo.edit().putBoolean("firstrun",false).commit();
                    mainIntent = new Intent(SplashScreen.this, MainActivity.class);
                }
                // Start the designated activity
                startActivity(mainIntent);
                // Finish off the splash screen
                finish();
                // Override default Android transition with a custom one
                overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);

            }
        }, SPLASH_DISPLAY_LENGTH);

    }

    @Override
    public void onPause()
    {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }
}
