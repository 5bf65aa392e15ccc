/*
 * Reads the customer name, contract id and expiry date from the private activation preferences and
 * shows each after its label on the card screen. A key that was never stored shows as an empty
 * string after the label.
 */
package eu.daltelin.euromedica;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the user's card: the customer name, contract id and expiry date stored by the activation.
 */
public class CardActivity extends Activity
{
    /**
     * Name of the preference file the card reads. It must name the same file the activation data
     * was written to, or all three lines show empty.
     */
    public static final String ACTIVATION_DATA_NAME = "Euromedica_actInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);

        SharedPreferences actInfoPref = getSharedPreferences(ACTIVATION_DATA_NAME, MODE_PRIVATE);
        ((TextView) findViewById(R.id.card_name)).setText(getString(R.string.card_name) + ": " + actInfoPref.getString("customerName", ""));
        ((TextView) findViewById(R.id.card_contract)).setText(getString(R.string.card_contract) + ": " + actInfoPref.getString("contractId", ""));
        ((TextView) findViewById(R.id.card_expiry)).setText(getString(R.string.card_expiry) + ": " + actInfoPref.getString("expDate", ""));
    }
}
