/*
 * Stand-in for the support library's ActionBarActivity (com.android.support:appcompat-v7), which
 * no registry here serves. The app calls no support-only method, so a plain Activity, whose
 * action bar comes from the framework theme in the manifest, is enough.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * No getSupportActionBar here, unlike appcompat's class.
 */
public class ActionBarActivity extends Activity {
}
