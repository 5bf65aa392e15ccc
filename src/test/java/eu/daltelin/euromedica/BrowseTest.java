/*
 * Checks the browsing screens against the fixed data of the local test server: specialty lists per
 * category, provider lists ordered by distance from the passed location, a provider's detail
 * screen, and news. Each test starts a screen with intent extras and waits until its list has the
 * expected number of rows. It then lays the list out and checks the row texts and the intent that
 * a tap or button starts.
 */
package eu.daltelin.euromedica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/** Specialties, providers, provider and news, read from the API stand-in. */
public class BrowseTest extends AppTest {

    /**
     * Location passed to the list screens; provider distances in the rows are measured from this
     * point.
     */
    private static final double LATITUDE = 37.9742, LONGITUDE = 23.7427;

    private static Intent at(Intent intent) {
        return intent.putExtra("latitude", LATITUDE).putExtra("longitude", LONGITUDE);
    }

    @Test
    public void specialtiesOfBothDomainsShowOnceAndATapOpensThatSpecialty() {
        // With use_alternate on, the specialties of both domains are listed, and each shows only
        // once, which gives four rows.
        userPrefs().edit().putBoolean("use_alternate", true).commit();
        Activity specialties = start(SpecialtiesActivity.class, at(new Intent().putExtra("id", 1)));
        ListView list = rows(specialties, R.id.specialties_list, 4);
        String[] expected = {"Παθολόγος", "Καρδιολόγος", "Ενδοκρινολόγος", "Δερματολόγος"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(list.getChildAt(i), R.id.value));
        }
        // Tapping the fourth row opens its providers with the specialty id as a string, the
        // category id as an int, and the same location.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent intent = nextStarted();
        assertEquals(ProvidersActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1003", intent.getStringExtra("id"));
        assertEquals(1, intent.getIntExtra("cid", 0));
        assertEquals(LATITUDE, intent.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(LONGITUDE, intent.getDoubleExtra("longitude", 0), 1e-9);

        // With use_alternate off, category 3 gives a single row.
        userPrefs().edit().putBoolean("use_alternate", false).commit();
        list = rows(start(SpecialtiesActivity.class, new Intent().putExtra("id", 3)), R.id.specialties_list, 1);
        assertEquals("Γενική κλινική", text(list.getChildAt(0), R.id.value));
    }

    @Test
    public void providersShowNearestFirstAndEachRowOpensOrCallsItsOwnProvider() {
        Activity providers = start(ProvidersActivity.class, at(new Intent().putExtra("id", "1001").putExtra("cid", 1)));
        // Rows come nearest first. A distance under a kilometre shows in metres with one decimal,
        // as 184.1 does; a longer one shows in kilometres with three decimals, as 1.067 does.
        ListView list = rows(providers, R.id.providers_list, 2);
        View near = list.getChildAt(0), far = list.getChildAt(1);
        assertEquals("Μαρία Κωνσταντίνου", text(near, R.id.name));
        assertEquals("Παθολόγος", text(near, R.id.specialty));
        assertEquals("Βασ. Σοφίας 12\n10674, ΑΘΗΝΑ\nΕκτ. Απόσταση: 184.1 μέτρα", text(near, R.id.address));
        assertTrue(text(far, R.id.address).endsWith("Απόσταση: 1.067 χλμ."));

        // Row taps and each row's call button must act on their own row: the far row opens
        // provider 11, while the near row's button dials the near provider's number.
        list.performItemClick(far, 1, 1);
        Intent intent = nextStarted();
        assertEquals(ProviderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("11", intent.getStringExtra("id"));

        near.findViewById(R.id.btnCall).performClick();
        intent = nextStarted();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals(Uri.parse("tel:2107210012"), intent.getData());
    }

    @Test
    public void specialtyWithoutProvidersReturnsToItsCategory() {
        Activity providers = start(ProvidersActivity.class, at(new Intent().putExtra("id", "1004").putExtra("cid", 3)));
        // A specialty with no providers makes the screen finish by itself, with a toast and a
        // return to the specialty list carrying category id 3.
        waitFor(providers::isFinishing);
        assertEquals("Δε βρέθηκαν πάροχοι υγείας αυτής της ειδικότητας", toast());
        Intent intent = nextStarted();
        assertEquals(SpecialtiesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("id", 0));
    }

    @Test
    public void categoryTwoButtonListsItsSpecialty() {
        fillSettings();
        start(MainActivity.class, null).findViewById(R.id.btn_callCtg2).performClick();
        // The intent that the category 2 button started is replayed into a ProvidersActivity, so
        // the test sees the list that button leads to.
        ListView list = rows(start(ProvidersActivity.class, nextStarted()), R.id.providers_list, 1);
        assertEquals("Διαγνωστικό Κέντρο Αθηνών", text(list.getChildAt(0), R.id.name));
        assertEquals("Διαγνωστικό κέντρο", text(list.getChildAt(0), R.id.specialty));
    }

    @Test
    public void providerDetailsRouteAndCall() {
        Activity provider = start(ProviderActivity.class, new Intent().putExtra("id", "11"));
        View screen = provider.getWindow().getDecorView();
        // Details load in the background, and an empty title means the reply has not arrived yet.
        waitFor(() -> !text(screen, R.id.provider_title).isEmpty());
        assertEquals("Γεώργιος Παπαδόπουλος", text(screen, R.id.provider_title));
        assertEquals("Παθολόγος", text(screen, R.id.provider_specialty));
        assertEquals("Πανεπιστημίου 30\n10679, ΑΘΗΝΑ", text(screen, R.id.provider_address));
        assertEquals("2103610002", text(screen, R.id.provider_priphone));
        // The alternate phone text ends with two line breaks, and the test pins that exact text.
        assertEquals("6944000011\n\n", text(screen, R.id.provider_altphone));
        assertTrue(text(screen, R.id.provider_details).contains("Υπηρεσίες: Παθολογικός έλεγχος, κατ' οίκον επίσκεψη"));

        screen.findViewById(R.id.provider_btnRoute).performClick();
        Intent route = nextStarted();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The route intent carries the provider's coordinates as daddr, latitude before longitude.
        assertEquals("37.98,23.733", route.getData().getQueryParameter("daddr"));
        screen.findViewById(R.id.provider_btnCall).performClick();
        assertEquals(Uri.parse("tel:2103610001"), nextStarted().getData());

        // An id the server does not know ends in the English load-failure toast.
        start(ProviderActivity.class, new Intent().putExtra("id", "99"));
        waitFor(() -> "Unable to get data from server".equals(toast()));
    }

    @Test
    public void newsButtonListsTheNewsNewestFirst() {
        fillSettings();
        start(MainActivity.class, null).findViewById(R.id.btn_getOffers).performClick();
        // Two items appear, newest first by date.
        ListView list = rows(start(NewsActivity.class, nextStarted()), R.id.news_list, 2);
        View newest = list.getChildAt(0);
        assertEquals("Έκπτωση σε προληπτικό έλεγχο", text(newest, R.id.head));
        assertEquals("2026-11-15", text(newest, R.id.date));
        assertTrue(text(newest, R.id.body).startsWith("Έκπτωση 20%"));
        assertEquals("Νέο διαγνωστικό κέντρο", text(list.getChildAt(1), R.id.head));
    }
}
