/*
 * Gates an activity behind a terms dialog. show() returns at once when the accepted flag in the
 * default preferences is true. Otherwise it builds the dialog: accepting commits the flag, and
 * declining finishes the owning activity.
 */
package eu.daltelin.euromedica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Shows the terms of use until the user accepts them; the acceptance is kept in the default
 * preferences, so the dialog never shows again after it.
 */
public class EULA {

    private static final String EULA_ACCEPTED = "eula_accepted";
    private Activity mActivity;

    public EULA(Activity context) {

        mActivity = context;
    }

    public void show() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // A missing flag reads as false, so a fresh install always gets the dialog.
        if (prefs.getBoolean(EULA_ACCEPTED, false)) {
            return;
        }
        // The dialog is not cancellable, so Back or a tap outside cannot close it. One of the two
        // buttons has to be chosen.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.eula_title)
                .setMessage(R.string.eula_text)
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes the flag synchronously, so a screen started right after
                        // this already sees it as accepted.
                        prefs.edit().putBoolean(EULA_ACCEPTED, true).commit();
                    }
                })
                .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                })
                .show();
    }
}
