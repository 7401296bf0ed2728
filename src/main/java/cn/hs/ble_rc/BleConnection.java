/*
 * Keeps one GATT link to the box and turns its callbacks into handler messages: what 1 for each
 * state change, 2 for each whole frame, 3 for each queued write, 4 with the device name, 100 with
 * an RSSI and 101 when setup fails. setUuids must run before connect, since discovery looks up the
 * service and both characteristics through those fields. connect moves to state 2, the platform
 * reports the link, discovery finds the characteristics, and only a successful write of the notify
 * descriptor reaches state 3. Incoming notifications all pass through one FrameReader, so a frame
 * split across several notifications is joined again.
 */
package cn.hs.ble_rc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.UUID;

/**
 * The BLE link to the control box: frames go to its write characteristic and come back as
 * notifications of its notify characteristic. Reports to the handler as MainActivity reads it.
 */
public class BleConnection {
    /**
     * Client Characteristic Configuration descriptor from the Bluetooth standard; writing the
     * enable value into it makes the box start sending notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler handler;
    private final FrameReader frameReader;
    private UUID serviceUuid;
    private UUID notifyUuid;
    private UUID writeUuid;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private int state; // 0 none, 2 connecting, 3 connected

    public BleConnection(Context context, Handler handler) {
        this.handler = handler;
        this.frameReader = new FrameReader(handler);
    }

    public void setUuids(UUID service, UUID notify, UUID write) {
        serviceUuid = service;
        notifyUuid = notify;
        writeUuid = write;
    }

    public int getState() {
        return state;
    }

    /**
     * Every state change, even a repeat of the same value, is reported as what=1 with the new
     * state in arg1.
     */
    private void setState(int newState) {
        state = newState;
        handler.obtainMessage(1, newState, -1).sendToTarget();
    }

    public void connect(BluetoothDevice device, Context context) {
        setState(2);
        // autoConnect false asks for a direct connection attempt; the returned BluetoothGatt is
        // kept so the callbacks can tell the current link from a closed one.
        gatt = device.connectGatt(context, false, callback);
    }

    public void disconnect() {
        // With no link nothing is closed and no state is reported.
        BluetoothGatt current = gatt;
        gatt = null;
        writeCharacteristic = null;
        if (current != null) {
            current.disconnect();
            current.close();
            setState(0);
        }
    }

    /**
     * Returns false when there is no link, no write characteristic yet, or the stack refuses to
     * queue the write; only a queued write is echoed to the handler as what=3 with the byte count
     * in arg1.
     */
    public boolean write(byte[] data) {
        // Each field is read once so the null check and the use see the same objects even if a
        // callback clears them in between.
        BluetoothGatt current = gatt;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        if (current == null || characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        if (!current.writeCharacteristic(characteristic)) {
            return false;
        }
        handler.obtainMessage(3, data.length, -1, data).sendToTarget();
        return true;
    }

    public void readRssi() {
        if (gatt != null) {
            gatt.readRemoteRssi();
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The name goes out as what=4 under the key device_name before discovery starts;
                // status is not checked, only the new state.
                ClassicConnection.sendText(handler, 4, "device_name", g.getDevice().getName());
                g.discoverServices();
            } else if (g == gatt) {
                // Dropped by the box; disconnect() clears gatt first and reports itself.
                gatt = null;
                writeCharacteristic = null;
                g.close();
                setState(0);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(serviceUuid);
            // A missing service leaves both characteristics null, and either one missing is
            // reported as what=101 with arg1 0 while the state stays at connecting.
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(notifyUuid);
            writeCharacteristic = service == null ? null : service.getCharacteristic(writeUuid);
            if (notify == null || writeCharacteristic == null) {
                handler.obtainMessage(101, 0, -1).sendToTarget();
                return;
            }
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG);
            // Failing to enable notifications locally, or a notify characteristic without the
            // configuration descriptor, is reported as what=101 with arg1 1.
            if (!g.setCharacteristicNotification(notify, true) || descriptor == null) {
                handler.obtainMessage(101, 1, -1).sendToTarget();
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // writeDescriptor only queues the write; its outcome arrives in onDescriptorWrite.
            if (!g.writeDescriptor(descriptor)) {
                handler.obtainMessage(101, 1, -1).sendToTarget();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The configuration descriptor is the only one this class writes, so its success is
            // what marks the link usable as state 3.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setState(3);
            } else {
                handler.obtainMessage(101, 1, -1).sendToTarget();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Each notification carries one piece of the byte stream; FrameReader keeps what is
            // left over until a later piece completes the frame.
            frameReader.feed(value, value.length);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            // status is not checked; the RSSI in dBm goes out as arg1 of what=100.
            handler.obtainMessage(100, rssi, -1).sendToTarget();
        }
    };
}
