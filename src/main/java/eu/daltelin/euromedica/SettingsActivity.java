/*
 * Shows the settings screen by putting a SettingsActivityFragment in the window content and
 * handles the card, settings and about menu items. It also intercepts Back: the screen closes at
 * once only when the stored alias name and primary phone are both non-empty, and otherwise the
 * user must confirm leaving first.
 */
package eu.daltelin.euromedica;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

public class SettingsActivity extends PreferenceActivity
{

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content makes the fragment fill the whole window, so no layout is
        // set here.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsActivityFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_card) {
            startActivity(new Intent(this, CardActivity.class));
        }

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }

        if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Check for non existing variables
            if(!sharedPref.getString("user_alias_name", null).isEmpty() && !sharedPref.getString("user_primary_phone", null).isEmpty()) {
                finish();
            } else {
                // Because the dialog is not cancelable, Back cannot close it. "Όχι" has no
                // listener, so it only closes the dialog and leaves the user on the settings
                // screen.
                new AlertDialog.Builder(this)
                        .setMessage("Εάν αφήσετε το όνομά σας και το τηλέφωνό σας κενό, ενδέχεται να μην είναι δυνατή η επικοινωνία μαζί σας!\nΕίστε σίγουροι;")
                        .setCancelable(false)
                        .setPositiveButton("Ναι", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                finish();
                            }
                        })
                        .setNegativeButton("Όχι", null)
                        .show();
            }
        } catch (NullPointerException e) {
            new AlertDialog.Builder(this)
                    .setMessage("Εάν αφήσετε το όνομά σας και το τηλέφωνό σας κενό, ενδέχεται να μην είναι δυνατή η επικοινωνία μαζί σας!\nΕίστε σίγουροι;")
                    .setCancelable(false)
                    .setPositiveButton("Ναι", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            finish();
                        }
                    })
                    .setNegativeButton("Όχι", null)
                    .show();
        }
    }

}
