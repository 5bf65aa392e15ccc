package eu.daltelin.euromedica;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Shows the user's settings, stored in the default preferences that the other activities read.
 */
public class SettingsActivityFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The keys come from this resource and are stored in the default preferences.
        addPreferencesFromResource(R.xml.preferences);
    }
}
