/*
 * Robolectric tests of MainActivity's start-up and main-screen behaviour. They cover the screen
 * texts and location request at start, the Bluetooth-enable request and both of its outcomes, the
 * dialog shown without Bluetooth, the link, the double back press, and a status frame with a bad
 * CRC being dropped. Most tests start through Phone.startApp, which enables Bluetooth and binds
 * BleService; the others change the adapter first and then build the activity directly.
 * MainActivity.classicHelper is static, so it outlives each activity.
 */
package cn.hs.ble_rc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import cn.hs.ble_rc3.R;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startShowsTheScreenAsksForLocationAndBindsTheService() {
        MainActivity activity = Phone.startApp();
        assertEquals(activity.getString(R.string.disconnect), text(activity, R.id.connect_status));
        assertEquals(activity.getString(R.string.reconnect), text(activity, R.id.connect));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // bleService comes from the binding Phone.startApp registered, and classicHelper from
        // start-up with the adapter already on.
        assertNotNull(activity.bleService);
        assertNotNull(MainActivity.classicHelper);
    }

    @Test
    public void bluetoothSwitchedOnFromTheRequestMakesTheClassicLink() {
        MainActivity activity = Phone.startApp();
        // The first start already set the static classicHelper, so it is cleared to see whether
        // the second start creates it.
        MainActivity.classicHelper = null;
        // With the adapter off, the rebuilt activity asks for Bluetooth to be enabled instead of
        // linking at once.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.toast_ble_opened), ShadowToast.getTextOfLatestToast());
        assertNotNull(MainActivity.classicHelper);

        // A second result on the same request, now a cancel, takes the other branch: a toast, then
        // the activity finishing.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.toast_ble_not_open), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutBluetoothTheAppSaysSoAndCloses() {
        // With no adapter support, start-up reports this in an alert dialog and finishes.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.toast_not_support_ble),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLinkOpensTheMakersSite() {
        MainActivity activity = Phone.startApp();
        activity.findViewById(R.id.link).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the action and the scheme are checked, so the address itself can change without
        // breaking this test.
        assertEquals("https", intent.getData().getScheme());
    }

    @Test
    public void backTwiceGoesHome() {
        MainActivity activity = Phone.startApp();
        // The first back press only shows a toast; the second starts an intent with the home
        // category.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.clickaganstr), ShadowToast.getTextOfLatestToast());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aFrameWithABadCrcChangesNothing() throws Exception {
        ControlBox box = new ControlBox(5, 2, 1);
        box.ble(Phone.BOX_MAC, true);
        MainActivity activity = startConnected("[BLE]");
        // Polling and heartbeat are stopped so that the only frames reaching the app are the two
        // sent below.
        activity.bleService.stopStatusPolling();
        activity.bleService.stopHeartbeat();
        // A 34-byte status payload with byte 0, the power state, set to 1; flipping bits in the
        // last byte, the high byte of the payload CRC, spoils the frame.
        byte[] status = new byte[34];
        status[0] = 1;
        byte[] frame = ControlBox.frame(0x0A, 0x01, 1, status);
        frame[frame.length - 1] ^= 0x55;
        box.send(frame);
        // The box sends in order, so once lineState reads 1 the earlier bad frame has been
        // handled, and a power state still at 0 shows it was dropped.
        box.send(ControlBox.frame(0x0A, 0x14, 1, new byte[]{1}));
        waitFor(() -> BleService.lineState == 1);
        assertEquals(0, BleService.powerState);
    }
}
