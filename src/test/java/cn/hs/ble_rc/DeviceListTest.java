/*
 * Walks the device list the way a user does: the main screen's scan button asks for
 * DeviceListActivity, the list is built from that same intent, a row is tapped, and its result is
 * handed back to the main screen by hand with receiveResult. The tests then check the preferences
 * the tap wrote and whether the main screen connected. openList sets main and request, so it must
 * run before tap.
 */
package cn.hs.ble_rc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import cn.hs.ble_rc3.R;

public class DeviceListTest extends AppTestBase {
    private MainActivity main;
    private ShadowActivity.IntentForResult request;

    /** Taps scan on the main screen and opens the list it asks for. */
    private ActivityController<DeviceListActivity> openList() {
        main = Phone.startApp();
        main.findViewById(R.id.scan_ble_device).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
        // setup() runs the list through onCreate and onResume, so discovery has started and bonded
        // devices are listed when it returns.
        return Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup();
    }

    /** Taps the row that names the device, and hands the list's result back to the main screen. */
    private void tap(DeviceListActivity list, String row) {
        // The list sets a bare ListView as its content view, so it is the first child of the
        // content frame.
        ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < listView.getCount(); i++) {
            // Rows read name, space, type, newline, MAC, as addDevice builds them; with no match
            // nothing is tapped and the isFinishing assert fails.
            if (listView.getItemAtPosition(i).equals(row)) {
                shadowOf(listView).performItemClick(i);
            }
        }
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void aDiscoveredBleBoxTappedIsSavedAndConnected() throws Exception {
        BluetoothDevice box = new ControlBox(5, 2, 1).ble(Phone.BOX_MAC, true);
        DeviceListActivity list = openList().get();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, box));
        // Idling runs the receiver, which adds the row before it is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tap(list, "ControlBox [BLE]\n" + Phone.BOX_MAC);
        assertEquals("[BLE]", MainActivity.getPref("ble_dev_type"));
        assertEquals(Phone.BOX_MAC, MainActivity.getPref("ble_dev_mac"));
        waitFor(() -> text(main, R.id.connect_status).equals(main.getString(R.string.connectOK)));
        assertTrue(MainActivity.isBleMode);
    }

    @Test
    public void aPairedClassicDeviceIsSavedAsClassic() throws Exception {
        BluetoothDevice box = new ControlBox(5, 2, 1).classic(Phone.BOX_MAC);
        // Bonded devices are read once in onCreate, so they are set before the list opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(box));
        tap(openList().get(), "ControlBox [Classic]\n" + Phone.BOX_MAC);
        assertEquals("[Classic]", MainActivity.getPref("ble_dev_type"));
        assertEquals("ControlBox", MainActivity.getPref("ble_dev_name"));
    }

    @Test
    public void leavingTheListSavesNothingAndStaysDisconnected() throws Exception {
        ActivityController<DeviceListActivity> controller = openList();
        controller.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        // Destroying the list runs onDestroy, which cancels discovery.
        controller.pause().stop().destroy();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // An unset preference reads as an empty string.
        assertEquals("", MainActivity.getPref("ble_dev_mac"));
        assertNull(MainActivity.bleHelper);
        assertEquals(main.getString(R.string.disconnect), text(main, R.id.connect_status));
    }
}
