/*
 * Robolectric tests of the firmware and app update flows against a local UpdateServer. A check
 * button queries the server and a dialog offers an update or declines one. Confirming either sends
 * firmware packet by packet to a connected ControlBox, or downloads the package and asks for the
 * install. Each test gets a fresh server from startServer holding one firmware entry and one app
 * entry, both filled from seeded Random objects so the bytes are the same on every run; stopServer
 * ends it. Waiting is done by polling dialogs and toasts, because the network and the box run on
 * other threads.
 */
package cn.hs.ble_rc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.hs.ble_rc3.R;

public class UpdateTest extends AppTestBase {
    private UpdateServer server;
    private final byte[] firmware = new byte[500];
    private final byte[] apk = new byte[3000];

    @Before
    public void startServer() throws Exception {
        server = UpdateServer.start();
        new Random(7).nextBytes(firmware);
        new Random(8).nextBytes(apk);
        // The firmware entry takes models 4 and 5 on hardware 2 with version code 3; the tests
        // show that a box on software 1 is offered it and one on software 3 is not.
        server.add(new int[]{4, 5}, new int[]{2}, 3, "3.0", "faster fan", "fw3.bin", firmware);
        // The app entry, reached by the app-update check with no box connected.
        server.add(new int[]{256}, new int[]{1}, 2, "1.1", "fixes", "app.apk", apk);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static boolean dialogSays(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must still be showing, so an earlier dismissed dialog with the same text does
        // not count.
        return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage().toString().contains(text);
    }

    /** Taps a check button and waits for the dialog whose message holds the string. */
    private static void check(MainActivity activity, int button, int says) throws InterruptedException {
        activity.findViewById(button).performClick();
        waitFor(() -> dialogSays(activity.getString(says)));
    }

    /** Starts the app connected to the box, once the box has told who it is. */
    private static MainActivity connectedTo(ControlBox box) throws InterruptedException {
        box.ble(Phone.BOX_MAC, true);
        MainActivity activity = startConnected("[BLE]");
        // The firmware check matches entries by the box's model, so the test waits until
        // BleService holds the model the box reported.
        waitFor(() -> BleService.modelCode == box.model);
        return activity;
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog, which must exist.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newerFirmwareGoesToTheBox() throws Exception {
        ControlBox box = new ControlBox(5, 2, 1);
        MainActivity activity = connectedTo(box);
        check(activity, R.id.btn_firmware_check_update, R.string.update_founded_update);
        confirm();
        waitFor(() -> dialogSays(activity.getString(R.string.update_device_restart)));
        // The box keeps the image only if its length and MD5 match what was announced, so equality
        // means every packet arrived in order.
        assertArrayEquals(firmware, box.firmware);
        assertEquals(0, box.strayBytes); // the short last packet goes without the buffer's stale tail
    }

    @Test
    public void aPacketTheBoxDoesNotAnswerEndsTheUpdate() throws Exception {
        ControlBox box = new ControlBox(5, 2, 1);
        // With 0, the first data packet already goes unanswered (index 1 > 0), so the app's wait
        // for it runs out.
        box.stallsAfterPacket = 0;
        MainActivity activity = connectedTo(box);
        check(activity, R.id.btn_firmware_check_update, R.string.update_founded_update);
        confirm();
        waitFor(() -> dialogSays(activity.getString(R.string.update_fail)));
    }

    @Test
    public void aBoxOnTheNewestFirmwareIsTold() throws Exception {
        MainActivity activity = connectedTo(new ControlBox(5, 2, 3));
        check(activity, R.id.btn_firmware_check_update, R.string.update_also_newest_version);
    }

    @Test
    public void anEntryMatchingOnlyTheModelAndAnotherOnlyTheHardwareOfferNothing() throws Exception {
        // The firmware entry takes model 5 but not hardware 1; the app's entry takes hardware 1 but not model 5.
        MainActivity activity = connectedTo(new ControlBox(5, 1, 1));
        check(activity, R.id.btn_firmware_check_update, R.string.update_also_newest_version);
    }

    @Test
    public void firmwareWhoseMd5DoesNotMatchIsNotSent() throws Exception {
        ControlBox box = new ControlBox(5, 2, 1);
        MainActivity activity = connectedTo(box);
        // Changing the array after add leaves the server's MD5 for the original bytes while the
        // download carries the changed ones, so the app's check fails before any packet is sent.
        firmware[0] ^= 1;
        check(activity, R.id.btn_firmware_check_update, R.string.update_founded_update);
        confirm();
        waitFor(() -> dialogSays(activity.getString(R.string.update_md5_err)));
        assertEquals(null, box.firmware);
    }

    @Test
    public void theAppUpdateAsksForInstallSourcesThenInstalls() throws Exception {
        MainActivity activity = Phone.startApp();
        // This test reads the activity's requests in order, so the location request is taken out
        // first.
        shadowOf(activity).getNextStartedActivityForResult(); // the location permission request
        check(activity, R.id.btn_apk_check_update, R.string.update_founded_update);
        confirm();
        // The wait covers the download, after which the app asks for permission to install from
        // unknown sources.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getFilesDir(), "app.apk").toPath()));

        // Once install permission is granted and the result is delivered, the installer intent is
        // started from the application, so it is read from the application's shadow.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("cn.hs.ble_rc3.fileProvider", install.getData().getAuthority());
    }

    @Test
    public void aServerJudgedUpdateIsOffered() throws Exception {
        // With serverJudges set, the check still finds the update, and firmwareUrl points at the
        // app file.
        server.serverJudges = true;
        MainActivity activity = Phone.startApp();
        check(activity, R.id.btn_apk_check_update, R.string.update_founded_update);
        assertTrue(activity.firmwareUrl.endsWith("/files/app.apk"));
    }

    @Test
    public void theServerDownToastsANetworkError() throws Exception {
        // Stopping the server before the check makes the request fail, which the app reports with
        // the network-error toast.
        server.stop();
        MainActivity activity = Phone.startApp();
        activity.findViewById(R.id.btn_apk_check_update).performClick();
        waitFor(() -> activity.getString(R.string.toast_network_err).equals(ShadowToast.getTextOfLatestToast()));
    }
}
