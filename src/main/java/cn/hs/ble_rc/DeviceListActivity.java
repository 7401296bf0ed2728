/*
 * Builds a tap-to-choose list from the bonded devices and from each device that discovery reports,
 * keeping the device list and the adapter's rows in the same order so a tapped position maps
 * straight to its device. Discovery starts in onCreate and is cancelled, with the receiver
 * unregistered, in onDestroy. A tap stores the choice through MainActivity.setPref and finishes
 * with RESULT_OK and no data; leaving with back keeps the default RESULT_CANCELED.
 */
package cn.hs.ble_rc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices and those that discovery finds; the one tapped is saved for
 * MainActivity (ble_dev_name, ble_dev_mac, ble_dev_type) and the list closes with RESULT_OK.
 */
public class DeviceListActivity extends Activity {
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> listAdapter;
    private final List<BluetoothDevice> devices = new ArrayList<>();

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    /** {service, write, notify} UUIDs kept in the preferences, or the control box's defaults. */
    public static String[] getSavedUuids(Context context) {
        // Order is service, write, notify, while BleConnection.setUuids takes service, notify,
        // write, so callers must reorder; the write and notify defaults are the same UUID, so one
        // characteristic can serve both.
        SharedPreferences prefs = context.getSharedPreferences("perference", Context.MODE_PRIVATE);
        return new String[]{
                prefs.getString("ble_service_uuid", "0000ffe0-0000-1000-8000-00805f9b34fb"),
                prefs.getString("ble_write_uuid", "0000ffe1-0000-1000-8000-00805f9b34fb"),
                prefs.getString("ble_notify_uuid", "0000ffe1-0000-1000-8000-00805f9b34fb")};
    }

    private static String typeOf(BluetoothDevice device) {
        // Only DEVICE_TYPE_LE counts as BLE; dual-mode and unknown devices are listed and saved as
        // Classic.
        return device.getType() == BluetoothDevice.DEVICE_TYPE_LE ? "[BLE]" : "[Classic]";
    }

    private void addDevice(BluetoothDevice device) {
        // contains relies on BluetoothDevice equality, so a device that is both bonded and
        // discovered, or found twice, gets one row; a null name shows as the text null.
        if (device != null && !devices.contains(device)) {
            devices.add(device);
            listAdapter.add(device.getName() + " " + typeOf(device) + "\n" + device.getAddress());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = devices.get(position);
                MainActivity.setPref("ble_dev_name", device.getName());
                MainActivity.setPref("ble_dev_mac", device.getAddress());
                MainActivity.setPref("ble_dev_type", typeOf(device));
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(listView);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The bonded set is read once here, so a device bonded later only appears if discovery
        // reports it.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        bluetoothAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(foundReceiver);
    }
}
