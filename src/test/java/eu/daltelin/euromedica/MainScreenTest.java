/*
 * Covers the main screen's start-up: the terms dialog, the prompt when no location provider is on,
 * and fixes from the shadow LocationManager. A fix closes the progress dialog, and the category
 * buttons pass it on as extras. The last test also checks that destroying the screen removes its
 * location listeners.
 */
package eu.daltelin.euromedica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

public class MainScreenTest extends AppTest {

    private static ShadowLocationManager location() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Sends a fix from the provider and checks that the progress dialog of the started main screen closed. */
    private static void fixCloses(String provider, double latitude, double longitude) {
        // The dialog is captured before the fix so the same object can be checked afterwards. The
        // 10 ms idle lets the fix's callback run on the main looper.
        Dialog progress = dialog("Έυρεση τρέχουσας τοποθεσίας");
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        location().simulateLocation(fix);
        idleFor(10);
        assertFalse(progress.isShowing());
    }

    @Test
    public void termsShowUntilAcceptedAndDeclineClosesTheApp() {
        String terms = app().getString(R.string.eula_text);
        MainActivity main = start(MainActivity.class, null);
        // Without fillSettings the terms are not yet accepted, so the start shows the
        // non-cancellable terms dialog.
        assertFalse(shadowOf(dialog(terms)).isCancelable());
        click(dialog(terms), DialogInterface.BUTTON_NEGATIVE);
        // Declining finishes the main screen and stores nothing, so the next start shows the terms
        // again.
        assertTrue(main.isFinishing());

        start(MainActivity.class, null);
        click(dialog(terms), DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog(terms));
        start(MainActivity.class, null);
        // Acceptance is kept in the default preferences and carries over to a new main screen.
        assertNull(dialog(terms));
    }

    @Test
    public void withoutLocationProviderOffersTheLocationSettings() {
        fillSettings();
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off the prompt appears, and its button opens the system location
        // settings.
        location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start(MainActivity.class, null);
        click(dialog(app().getString(R.string.gps_network_not_enabled)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void firstLocationFixClosesProgressAndCategoryButtonsPassIt() {
        fillSettings();
        location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity main = start(MainActivity.class, null);
        fixCloses(LocationManager.NETWORK_PROVIDER, 37.9742, 23.7427);

        // Categories 1 and 3 open the specialty list, passing the category id and the latitude and
        // longitude of the network fix.
        main.findViewById(R.id.btn_callCtg1).performClick();
        Intent intent = nextStarted();
        assertEquals(SpecialtiesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("id", 0));
        assertEquals(37.9742, intent.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(23.7427, intent.getDoubleExtra("longitude", 0), 1e-9);

        main.findViewById(R.id.btn_callCtg3).performClick();
        intent = nextStarted();
        assertEquals(3, intent.getIntExtra("id", 0));
        assertEquals(37.9742, intent.getDoubleExtra("latitude", 0), 1e-9);

        // Category 2 skips the specialty list and opens providers for a fixed specialty id with
        // cid 2.
        main.findViewById(R.id.btn_callCtg2).performClick();
        intent = nextStarted();
        assertEquals(ProvidersActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2004", intent.getStringExtra("id"));
        assertEquals(2, intent.getIntExtra("cid", 1));
        assertEquals(23.7427, intent.getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void gpsAloneGivesTheFixAndClosingTheScreenStopsTheUpdates() {
        fillSettings();
        location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Built by hand so the controller is kept, letting the screen be paused, stopped and
        // destroyed later.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        fixCloses(LocationManager.GPS_PROVIDER, 40.633, 22.948);
        main.get().findViewById(R.id.btn_callCtg1).performClick();
        // The GPS latitude reaches the intent, so GPS alone is enough for a fix.
        assertEquals(40.633, nextStarted().getDoubleExtra("latitude", 0), 1e-9);

        main.pause().stop().destroy();
        // After destroy, no listener may stay registered with the location manager.
        assertTrue(location().getLocationUpdateListeners().isEmpty());
    }
}
