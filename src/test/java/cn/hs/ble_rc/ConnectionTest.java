/*
 * Drives the app against ControlBox over both link types and checks what the user sees: the
 * connected status, the floating window's indicators, the RSSI text, a service error, a failed
 * classic connect and a user disconnect. Each test builds its box before the app starts, because
 * the app reconnects to the saved device as soon as it starts.
 */
package cn.hs.ble_rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.hs.ble_rc3.R;

public class ConnectionTest extends AppTestBase {
    /** Connected, the box tells who it is, and its heartbeat answer lights the power indicator. */
    private static MainActivity goesLive(ControlBox box, String type) throws InterruptedException {
        box.power = 1;
        MainActivity activity = startConnected(type);
        // The indicators live in the floating window, so it is opened before isGreen can find
        // tv_power.
        activity.findViewById(R.id.btn_open_floating).performClick();
        waitFor(() -> BleService.modelCode == 5 && BleService.softwareVersionCode == 1 && isGreen(R.id.tv_power));
        return activity;
    }

    @Test
    public void aBleBoxConnectsAndItsStatusShows() throws Exception {
        ControlBox box = new ControlBox(5, 2, 1);
        box.ble(Phone.BOX_MAC, true);
        MainActivity activity = goesLive(box, "[BLE]");
        waitFor(() -> text(activity, R.id.info).endsWith(activity.getString(R.string.rssi) + ": -60"));
    }

    @Test
    public void aClassicBoxConnectsAndItsStatusShows() throws Exception {
        ControlBox box = new ControlBox(5, 2, 1);
        box.classic(Phone.BOX_MAC);
        goesLive(box, "[Classic]");
    }

    @Test
    public void aBoxWithoutTheServiceShowsServiceError() throws Exception {
        new ControlBox(5, 2, 1).ble(Phone.BOX_MAC, false);
        saveDevice(Phone.BOX_MAC, "[BLE]");
        MainActivity activity = Phone.startApp();
        waitFor(() -> text(activity, R.id.connect_status).equals("Service Error"));
    }

    @Test
    public void aFailedClassicConnectToastsAndShowsDisconnected() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.BOX_MAC)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The connect failure is set through the socket's shadow; this socket itself is closed and
        // never used.
        shadowOf(socket).setConnectException(new IOException("no box"));
        socket.close();
        saveDevice(Phone.BOX_MAC, "[Classic]");
        MainActivity activity = Phone.startApp();
        waitFor(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
        // ClassicConnection goes back to state 1 after the toast, which the status must show as
        // disconnected.
        waitFor(() -> text(activity, R.id.connect_status).equals(activity.getString(R.string.disconnect)));
    }

    @Test
    public void disconnectingResetsTheIndicators() throws Exception {
        ControlBox box = new ControlBox(5, 2, 1);
        box.ble(Phone.BOX_MAC, true);
        MainActivity activity = goesLive(box, "[BLE]");
        // With a live link the connect button disconnects, and afterwards it offers reconnect.
        activity.findViewById(R.id.connect).performClick();
        waitFor(() -> text(activity, R.id.connect_status).equals(activity.getString(R.string.disconnect)));
        assertFalse(isGreen(R.id.tv_power));
        assertFalse(isGreen(R.id.tv_fan));
        // modelCode returning to 0 shows that the disconnect also clears BleService's state.
        assertEquals(0, BleService.modelCode);
        assertTrue(text(activity, R.id.connect).equals(activity.getString(R.string.reconnect)));
    }
}
