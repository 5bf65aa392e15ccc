/*
 * Drives the app's screens under Robolectric to check which options-menu items each activity
 * offers and where they lead, which preference keys settings lists, when leaving settings asks for
 * confirmation, and what the card and about screens show. The stored contract id switches menus
 * from an activation item to a card item, so tests write state through the shared helpers before
 * asserting.
 */
package eu.daltelin.euromedica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** Menus, settings, card and about. */
public class ScreensTest extends AppTest {

    /**
     * Builds a new RoboMenu on each call and lets the activity fill it, so the result reflects the
     * stored state at call time, not an earlier menu.
     */
    private static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Clicks through the activity's shadow and expects started() to return the fully qualified
     * name of the given class.
     */
    private static void assertOpens(Activity activity, int item, Class<?> screen) {
        shadowOf(activity).clickMenuItem(item);
        assertEquals(screen.getName(), started());
    }

    @Test
    public void menusFollowTheContractAndEachItemOpensItsScreen() {
        fillSettings();
        MainActivity main = start(MainActivity.class, null);
        // With no contract id stored yet, the main menu must offer activation and hide the card.
        assertNotNull(menu(main).findItem(R.id.action_activate));
        assertNull(menu(main).findItem(R.id.action_card));
        assertOpens(main, R.id.action_activate, ActivationActivity.class);
        assertOpens(main, R.id.action_settings, SettingsActivity.class);
        assertOpens(main, R.id.action_about, AboutActivity.class);

        // Storing a contract id flips the items; main is reused, and since menu() makes it rebuild
        // its menu, the new items must appear without a restart.
        actInfo().edit().putString("contractId", "C-77").commit();
        Intent provider = new Intent().putExtra("id", "11");
        for (Activity screen : new Activity[] {main, start(NewsActivity.class, null),
                start(SpecialtiesActivity.class, null), start(ProvidersActivity.class, provider),
                start(ProviderActivity.class, provider)}) {
            assertNotNull(menu(screen).findItem(R.id.action_card));
            assertNull(menu(screen).findItem(R.id.action_activate));
            assertOpens(screen, R.id.action_card, CardActivity.class);
            assertOpens(screen, R.id.action_settings, SettingsActivity.class);
            assertOpens(screen, R.id.action_about, AboutActivity.class);
        }
        // Settings is checked apart from the loop, and only its card and about items are asserted.
        SettingsActivity settings = start(SettingsActivity.class, null);
        assertNotNull(menu(settings).findItem(R.id.action_card));
        assertOpens(settings, R.id.action_card, CardActivity.class);
        assertOpens(settings, R.id.action_about, AboutActivity.class);
    }

    @Test
    public void settingsShowThePreferencesTheAppReads() {
        SettingsActivity settings = start(SettingsActivity.class, null);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        for (String key : new String[] {"user_alias_name", "user_primary_phone", "user_alternate_phone", "language",
                "default_action", "send_immediate", "send_silent", "use_alternate"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
    }

    @Test
    public void backFromSettingsAsksToConfirmUnlessNameAndPhoneAreFilled() {
        String question = "Εάν αφήσετε το όνομά σας και το τηλέφωνό σας κενό";
        SettingsActivity settings = start(SettingsActivity.class, null);
        settings.onBackPressed();
        // With nothing filled in, back raises the question and the negative button keeps settings
        // open.
        click(dialog(question), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(settings.isFinishing());

        // A phone alone is not enough: with the name empty, back asks again, and the positive
        // button lets settings finish.
        userPrefs().edit().putString("user_alias_name", "").putString("user_primary_phone", "6900000001").commit();
        settings.onBackPressed();
        click(dialog(question), DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());

        // Once both fields are filled, back finishes at once and no dialog with that question
        // exists.
        fillSettings();
        settings = start(SettingsActivity.class, null);
        settings.onBackPressed();
        assertNull(dialog(question));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void cardShowsTheStoredContractAndAboutTheVersion() {
        activated("20301231");
        fillSettings();
        // The click records an intent, which nextStarted() hands to start() so the card opens with
        // what main sent.
        start(MainActivity.class, null).findViewById(R.id.btn_getCard).performClick();
        Activity card = start(CardActivity.class, nextStarted());
        // The expected name and contract id are not stored in this method; only the expiry passed
        // to activated() appears here.
        assertTrue(text(card.getWindow().getDecorView(), R.id.card_name).contains("Άννα Ιωάννου"));
        assertTrue(text(card.getWindow().getDecorView(), R.id.card_contract).contains("C-77"));
        assertTrue(text(card.getWindow().getDecorView(), R.id.card_expiry).contains("20301231"));

        Activity about = start(AboutActivity.class, null);
        assertEquals("Έκδοση 1.0", text(about.getWindow().getDecorView(), R.id.about_version));
    }
}
