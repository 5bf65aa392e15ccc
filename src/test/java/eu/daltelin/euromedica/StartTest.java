/*
 * Checks the launch path: the manifest's launcher waits two seconds, then opens activation on a
 * first run without a contract or main otherwise, and the stored firstrun flag decides later
 * launches. Timing is driven with idleFor, while nextStarted and started report which activity, if
 * any, was launched.
 */
package eu.daltelin.euromedica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

    /** The app starts from the launcher activity its manifest names. */
    private SplashScreen launch() {
        // The launcher is resolved through the package manager, so a manifest naming another
        // launcher fails here.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());
        return start(SplashScreen.class, launcher);
    }

    @Test
    public void firstRunWithoutContractOpensActivationAfterTwoSeconds() {
        SplashScreen splash = launch();
        // 1900 ms is short of the delay and 200 more passes it, bracketing two seconds.
        idleFor(1900);
        assertNull(nextStarted());
        idleFor(200);
        assertEquals(ActivationActivity.class.getName(), started());
        assertTrue(splash.isFinishing());
        // Read with default true, so the flag is unset or still true after going to activation.
        assertTrue(actInfo().getBoolean("firstrun", true));
    }

    @Test
    public void splashLeftBeforeTwoSecondsMovesOnOnlyOnceBackInFront() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        idleFor(1000);
        // Pausing at one second and idling past the delay starts nothing; after resume a full
        // delay runs again, and the final null check proves a single start.
        splash.pause();
        idleFor(2000);
        assertNull(nextStarted());
        splash.resume();
        idleFor(2100);
        assertEquals(ActivationActivity.class.getName(), started());
        assertNull(nextStarted());
    }

    @Test
    public void withContractOrAfterFirstRunOpensMainAndMarksFirstRunDone() {
        actInfo().edit().putString("contractId", "C-77").commit();
        launch();
        idleFor(2100);
        assertEquals(MainActivity.class.getName(), started());
        assertFalse(actInfo().getBoolean("firstrun", true));

        // Main still opens without a contract because the first launch set firstrun to false.
        actInfo().edit().remove("contractId").commit();
        launch();
        idleFor(2100);
        assertEquals(MainActivity.class.getName(), started());
    }

    @Test
    public void continueWithoutActivationMarksFirstRunDoneAndOpensMain() {
        ActivationActivity activation = start(ActivationActivity.class, null);
        activation.findViewById(R.id.btn_Continue).performClick();
        assertFalse(actInfo().getBoolean("firstrun", true));
        assertEquals(MainActivity.class.getName(), started());
    }
}
