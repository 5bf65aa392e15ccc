/*
 * Fills the about screen's version line with the label from resources, a space, and the
 * versionName that the package manager reports for this app's own package.
 */
package eu.daltelin.euromedica;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the application's name, version and a short line about it.
 */
public class AboutActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            // Flag 0 asks for no extra package details, since only versionName is read. If the
            // lookup fails, the stack trace is printed and the version view keeps its layout text.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version) + " " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
