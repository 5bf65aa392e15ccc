package eu.daltelin.euromedica;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers shared by the tests: app state, waiting on the stand-in's replies, and what the app showed. */
@RunWith(HwApiTestRunner.class)
public abstract class AppTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences actInfo() {
        // The same file name the app uses for its activation data.
        return app().getSharedPreferences(SplashScreen.ACTIVATION_DATA_NAME, 0);
    }

    static SharedPreferences userPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** What the user stored in settings; also accepts the terms so that their dialog stays away. */
    static void fillSettings() {
        // commit is synchronous, so the screen started next reads these values.
        userPrefs().edit().putBoolean("eula_accepted", true).putString("user_alias_name", "Άννα Ιωάννου")
                .putString("user_primary_phone", "6900000001").putString("user_alternate_phone", "6900000002")
                .putString("language", "en").putString("default_action", "1").commit();
    }

    /** The state an activation leaves, written by the test itself, and the device's id. */
    static void activated(String expDate) {
        // systemId is stored as a string, the way the activation leaves it.
        actInfo().edit().putString("contractId", "C-77").putString("systemId", "4711")
                .putString("customerName", "Άννα Ιωάννου").putString("expDate", expDate).commit();
        deviceId("356938035643809");
    }

    static void deviceId(String id) {
        // Passing null leaves the device without an id.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
    }

    static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup runs create, start, resume and visible, so dialogs shown at startup are already
        // present.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets background tasks finish and their results reach the main thread until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Requests run on real threads against a real server, so this polls on wall-clock time for
        // up to 15 s. The main looper is idled each round so results get delivered.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The class name of the next screen the app started. */
    static String started() {
        // Throws if no screen was started, which fails the calling test.
        return nextStarted().getComponent().getClassName();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The dialog on screen whose message holds the text, or null. */
    static AlertDialog dialog(String text) {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) shown).getMessage()).contains(text)) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }

    static AlertDialog awaitDialog(String text) {
        waitFor(() -> dialog(text) != null);
        return dialog(text);
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so the click's follow-up work, such as starting or finishing screens, runs before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out and waits until it shows the given number of rows. */
    static ListView rows(Activity activity, int listId, int count) {
        ListView list = activity.findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        // getChildAt returns rows only after measure and layout. At 4000 px tall, every row these
        // tests expect fits.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
