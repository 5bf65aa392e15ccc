/*
 * Drives the activation, expiry and alert screens against the local HTTP server that
 * HwApiTestRunner starts. Each test checks what the app showed (toasts, dialogs, the next started
 * screen) and what reached the server, read back from the server's log and upload folder. Tests
 * seed activation and settings state through the AppTest helpers before starting a screen. Helpers
 * pull the last logged request for a prefix and the reference code shown in the success dialog.
 */
package eu.daltelin.euromedica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Activation, the expiry check and alerts, through the licence and dispatch stand-ins. */
public class AlertTest extends AppTest {

    /**
     * Prefix of the success dialog's message. The reference code is whatever follows it, and the
     * server logs each alert under that same code.
     */
    private static final String SENT = "Κωδικός αναφοράς: ";

    /** The rest of the stand-in's last output line that starts with the prefix. */
    private static String logged(String prefix) throws Exception {
        // Keeps the last match, not the first. The log file is shared by the whole run, so this
        // way a test reads its own request even when earlier tests logged the same prefix.
        String found = null;
        for (String line : Files.readAllLines(HwApiTestRunner.LOG.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith(prefix)) {
                found = line.substring(prefix.length());
            }
        }
        // Fails with the prefix as the message when no line matched, so callers never receive
        // null.
        assertNotNull(prefix, found);
        return found;
    }

    private static AlertActivity alertScreen() {
        // Fixed coordinates passed as extras; the countdown test expects exactly these values in
        // the posted alert.
        return start(AlertActivity.class, new Intent().putExtra("latitude", 37.9742).putExtra("longitude", 23.7427));
    }

    /** Waits for the success dialog and gives the reference code it shows. */
    private static String refCode() {
        // Cuts the message after the first occurrence of the prefix: a message that ends with the
        // prefix followed by R42 gives R42.
        String message = shadowOf(awaitDialog(SENT)).getMessage().toString();
        return message.substring(message.indexOf(SENT) + SENT.length());
    }

    @Test
    public void activationIsRefusedWithTheServersMessageAndNothingIsStored() throws Exception {
        // Only the device id is set and no activation data exists, so the refusal must also leave
        // both ids unwritten.
        deviceId("356938035643809");
        Activity activation = start(ActivationActivity.class, null);
        ((TextView) activation.findViewById(R.id.txtPIN)).setText("1234");
        ((TextView) activation.findViewById(R.id.txtPass)).setText("secret");
        activation.findViewById(R.id.btnActivate).performClick();
        // The POST runs on a background task, and waitFor idles the main looper until its result
        // has raised a toast.
        waitFor(() -> toast() != null);
        assertEquals("Η ενεργοποίηση απορρίφθηκε: μη έγκυρα στοιχεία πρόσβασης", toast());
        // A refusal must write neither id to the activation preferences.
        assertFalse(actInfo().contains("contractId") || actInfo().contains("systemId"));
        JSONObject sent = new JSONObject(logged("activate refused "));
        assertEquals("1234", sent.getString("pin"));
        assertEquals("secret", sent.getString("password"));
        assertEquals("356938035643809", sent.getString("deviceId"));
        // domainId is never typed on the screen, yet the request must carry the value 105.
        assertEquals("105", sent.getString("domainId"));
    }

    @Test
    public void pastExpiryShowsTheDialogThatOpensActivationAndMissingNameOpensSettings() throws Exception {
        activated("20200101");
        // Only the terms flag is set, with no alias or phones, so the first screen the main screen
        // starts is settings.
        userPrefs().edit().putBoolean("eula_accepted", true).commit();
        MainActivity main = start(MainActivity.class, null);
        assertEquals(SettingsActivity.class.getName(), started());
        waitFor(() -> "Αδύνατη η επικοινωνία με το διακομιστή".equals(toast()));
        // The server logs only the device id for the activation check and refuses it. The expiry
        // dialog appears here and not in the future-expiry test, so it depends on the stored date
        // alone.
        assertEquals("356938035643809", logged("activate-check refused "));
        AlertDialog expired = dialog("Ο χρόνος χρήσης της εφαρμογής έχει λήξει");
        assertFalse(shadowOf(expired).isCancelable());
        click(expired, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ActivationActivity.class.getName(), started());
        assertTrue(main.isFinishing());
    }

    @Test
    public void futureExpiryShowsNoDialog() {
        activated("20991231");
        fillSettings();
        start(MainActivity.class, null);
        waitFor(() -> "Αδύνατη η επικοινωνία με το διακομιστή".equals(toast()));
        assertNull(dialog("έχει λήξει"));
        assertNull(nextStarted());
    }

    @Test
    public void alertButtonWithoutContractOffersActivation() {
        fillSettings();
        MainActivity main = start(MainActivity.class, null);
        // No activated() call, so no contract id is stored, and the alert button must offer
        // activation instead of alerting.
        main.findViewById(R.id.btn_Alert).performClick();
        click(dialog("παρακαλούμε ενεργοποιήστε την εφαρμογή"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ActivationActivity.class.getName(), started());
        assertTrue(main.isFinishing());
    }

    @Test
    public void countdownSendsTheAlertWithTheUsersDetailsAndOkReturnsToMain() throws Exception {
        activated("20991231");
        fillSettings();
        AlertActivity alert = alertScreen();
        TextView count = alert.findViewById(R.id.txtSendCount);
        assertEquals("9\"", count.getText().toString());
        // idleFor advances the main looper's clock without real waiting. After 3000 ms the display
        // goes from 9 to 6, and no sending dialog may show yet.
        idleFor(3000);
        assertEquals("6\"", count.getText().toString());
        assertNull(dialog("Αποστολή ειδοποίησης"));
        // Another 7000 ms, 10 seconds in all, runs the countdown out, so the alert is posted and
        // the success dialog is awaited.
        idleFor(7000);
        String ref = refCode();
        JSONObject sent = new JSONObject(logged("alert " + ref + " "));
        assertEquals("356938035643809", sent.getString("deviceId"));
        assertEquals(4711, sent.getLong("systemId"));
        assertEquals(1, sent.getInt("alertCode"));
        assertEquals(37.9742, sent.getDouble("latitude"), 1e-9);
        assertEquals(23.7427, sent.getDouble("longitude"), 1e-9);
        assertEquals("Άννα Ιωάννου", sent.getString("alias"));
        assertEquals("6900000001", sent.getString("priPhone"));
        assertEquals("6900000002", sent.getString("altPhone"));
        assertEquals("en", sent.getString("reqLang"));
        // actReq follows the default_action setting: 1 from fillSettings here, and 0 in the
        // immediate-alert test.
        assertEquals(1, sent.getInt("actReq"));

        AlertDialog done = dialog(SENT);
        assertFalse(shadowOf(done).isCancelable());
        click(done, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void sendPostsAtOnceAndAnErrorReplyShowsItsMessage() {
        activated("20991231");
        // A null device id makes the request incomplete. Send skips the countdown, and the toast
        // must carry the server's own error message after the app's failure prefix.
        deviceId(null);
        alertScreen().findViewById(R.id.btnSend).performClick();
        waitFor(() -> toast() != null);
        assertEquals("Ανεπιτυχής αποστολή: Λείπουν στοιχεία της ειδοποίησης: deviceId", toast());
    }

    @Test
    public void cancelAndBackStopTheCountdownAndReturnToMain() {
        activated("20991231");
        AlertActivity cancelled = alertScreen();
        cancelled.findViewById(R.id.btnCancel).performClick();
        assertEquals("Ακύρωση αποστολής", toast());
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(cancelled.isFinishing());

        AlertActivity left = alertScreen();
        left.onBackPressed();
        assertEquals(MainActivity.class.getName(), started());
        assertTrue(left.isFinishing());
        // 12 seconds is longer than the whole countdown, so any dialog here would mean a finished
        // screen still sent the alert.
        idleFor(12000);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    /** The microphone's stand-in: a small recording where the recorder writes. */
    private static byte[] recorded() throws Exception {
        byte[] voice = "a short voice sample".getBytes(StandardCharsets.UTF_8);
        // The test writes the file where the recorder writes, so the upload can be matched byte
        // for byte against a known content.
        Files.write(new File(Environment.getExternalStorageDirectory(), "Euromedica/alertAudio.mp4").toPath(), voice);
        return voice;
    }

    @Test
    public void silentSendShowsNoDialogReturnsToMainAndStillUploadsTheRecording() throws Exception {
        activated("20991231");
        userPrefs().edit().putBoolean("send_silent", true).commit();
        AlertActivity alert = alertScreen();
        alert.findViewById(R.id.btnRec).performClick();
        byte[] voice = recorded();
        alert.findViewById(R.id.btnSend).performClick();
        waitFor(alert::isFinishing);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(MainActivity.class.getName(), started());
        // Without a dialog no reference code is on screen, so it is taken from the first word
        // after the logged alert prefix.
        File stored = new File(HwApiTestRunner.STORE, logged("alert ").split(" ")[0] + "/alertAudio.mp4");
        waitFor(() -> stored.length() == voice.length);
    }

    @Test
    public void failedAlertRequestTellsTheUserOnBothScreens() {
        activated("20991231");
        fillSettings();
        String unsent = "Ανεπιτυχής αποστολή λόγω απροσδιόριστου σφάλματος";
        ProxySelector network = ProxySelector.getDefault();
        // Routing connections through an unresolvable proxy makes the alert requests fail, which
        // brings up the app's generic failure toast.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress.createUnresolved("offline.invalid", 3128)));
        try {
            alertScreen().findViewById(R.id.btnSend).performClick();
            waitFor(() -> unsent.equals(toast()));
            ShadowToast.reset();
            // send_immediate makes the main screen's alert button post directly, the second path
            // that must report the same failure.
            userPrefs().edit().putBoolean("send_immediate", true).commit();
            start(MainActivity.class, null).findViewById(R.id.btn_Alert).performClick();
            waitFor(() -> unsent.equals(toast()));
        } finally {
            // Restored in finally because the default selector is JVM-wide and later tests need
            // the network.
            ProxySelector.setDefault(network);
        }
    }

    @Test
    public void recordingIsUploadedWithTheAlertsRefCode() throws Exception {
        activated("20991231");
        AlertActivity alert = alertScreen();
        Button record = alert.findViewById(R.id.btnRec);
        // The first press starts recording and relabels the button; the second press stops it and
        // offers a new recording.
        record.performClick();
        assertEquals("Έναρξη ηχογράφησης", toast());
        assertEquals("Διακοπή Εγγραφής", record.getText().toString());
        record.performClick();
        assertEquals("Νέα ηχογράφηση", record.getText().toString());
        byte[] voice = recorded();
        alert.findViewById(R.id.btnSend).performClick();
        String ref = refCode();
        File stored = new File(HwApiTestRunner.STORE, ref + "/alertAudio.mp4");
        waitFor(() -> stored.length() == voice.length);
        assertArrayEquals(voice, Files.readAllBytes(stored.toPath()));
        assertTrue(logged("sound " + ref + " ").startsWith("356938035643809 " + voice.length));
    }

    @Test
    public void immediateAlertIsPostedFromTheMainScreen() throws Exception {
        activated("20991231");
        fillSettings();
        userPrefs().edit().putBoolean("send_immediate", true).putString("default_action", "0").commit();
        // With send_immediate on, no countdown screen starts, yet the success dialog with a
        // reference code still appears.
        start(MainActivity.class, null).findViewById(R.id.btn_Alert).performClick();
        JSONObject sent = new JSONObject(logged("alert " + refCode() + " "));
        assertEquals("Άννα Ιωάννου", sent.getString("alias"));
        assertEquals(0, sent.getInt("actReq"));
        assertEquals(4711, sent.getLong("systemId"));
        assertNull(nextStarted());
    }
}
