/*
 * Holds the box's state in public fields that tests read and set, and talks to the app along one
 * path in each direction. Bytes from the app reach feed() either from Gatt.writeCharacteristic or
 * from the RFCOMM reader thread. feed() keeps unfinished bytes in pending across calls, skips one
 * byte at a time until the magic bytes and header CRC match, and hands each whole frame with a
 * good payload CRC to handle(), which picks a reply by group and command. Replies go through
 * send(), which queues them on the single worker thread, so they reach toApp in order. toApp is
 * set by ble() or classic(), so one of them must run before anything is sent. A frame is a 13-byte
 * header, then the payload, then a 2-byte payload CRC, and the length field counts the payload
 * plus that CRC. The last firmware packet is answered twice: an immediate ACK, then the verdict
 * half a second later.
 */
package cn.hs.ble_rc;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the light/fan control box, a device that is not rebuilt here. It keeps power, line,
 * light, luminance and its model, hardware and software codes, reads the app's frames (CrcUtil
 * checked) and answers each from its state, and takes a firmware image packet by packet, checking
 * order and MD5. It is reached over BLE through Robolectric's GATT shadow (the test or start runs
 * with @Config(shadows = ControlBox.Gatt.class)) or over classic Bluetooth through the RFCOMM
 * socket's streams. Answers go out on the box's own thread, as a real box's would.
 */
public class ControlBox {
    private static final Map<BluetoothGattCharacteristic, ControlBox> BY_CHARACTERISTIC = new HashMap<>();

    public int power;
    public int line;
    public int light;
    public int luminance;
    public final int model;
    public final int hardware;
    public final int software;
    /** The image that the last good update left on the box. */
    public byte[] firmware;
    /** Bytes from the app that started no valid frame. */
    public int strayBytes;
    /** Data packets after this one are taken but not answered, as by a box that stalls mid-update. */
    public volatile int stallsAfterPacket = Integer.MAX_VALUE;

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(ControlBox::daemon);
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private Consumer<byte[]> toApp;
    private int imageSize;
    private int imagePackets;
    private int nextPacket;
    private byte[] imageMd5;
    private ByteArrayOutputStream image;

    public ControlBox(int model, int hardware, int software) {
        this.model = model;
        this.hardware = hardware;
        this.software = software;
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "control-box");
        thread.setDaemon(true);
        return thread;
    }

    private static BluetoothDevice device(String mac, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName("ControlBox");
        shadowOf(device).setType(type);
        return device;
    }

    /**
     * The box as a BLE peripheral: its service (service, write and notify UUIDs as
     * DeviceListActivity's defaults) or, without it, only an unrelated one.
     */
    public BluetoothDevice ble(final String mac, final boolean withService) {
        BluetoothDevice device = device(mac, BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            final ShadowBluetoothGatt shadow = shadowOf(gatt);
            String[] uuids = DeviceListActivity.getSavedUuids(RuntimeEnvironment.getApplication());
            BluetoothGattService service = new BluetoothGattService(
                    UUID.fromString(withService ? uuids[0] : "0000180f-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // The box's one characteristic is written to and notifies (write and notify UUIDs agree).
            final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuids[1]),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(characteristic);
            shadow.setRssi(-60);
            BY_CHARACTERISTIC.put(characteristic, this);
            // Notifications carry at most 20 bytes, so longer frames arrive split.
            toApp = frame -> {
                for (int i = 0; i < frame.length; i += 20) {
                    byte[] part = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
                    characteristic.setValue(part);
                    shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic, part);
                }
            };
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mac));
        });
        return device;
    }

    /** The box behind an RFCOMM socket; connecting to it succeeds. */
    public BluetoothDevice classic(String mac) throws IOException {
        BluetoothDevice device = device(mac, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        final OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        toApp = frame -> {
            try {
                feeder.write(frame);
                feeder.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        };
        Thread reader = daemon(() -> {
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    int count = sink.read(buffer);
                    if (count < 0) {
                        return;
                    }
                    feed(buffer, count);
                } catch (IOException e) {
                    // The app's last writing thread has ended; wait for the next one.
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        });
        reader.start();
        return device;
    }

    /** Sends a frame to the app, after the answers already queued. */
    public void send(byte[] frame) {
        worker.execute(() -> toApp.accept(frame));
    }

    public static byte[] frame(int group, int command, int result, byte[] payload) {
        int length = payload.length + 2;
        byte[] frame = new byte[13 + length];
        frame[0] = 0x17;
        frame[1] = (byte) 0xEA;
        frame[2] = (byte) length;
        frame[3] = (byte) (length >> 8);
        frame[8] = (byte) group;
        frame[9] = (byte) command;
        frame[10] = (byte) result;
        int crc = CrcUtil.crc16(frame, 2, 9);
        frame[11] = (byte) crc;
        frame[12] = (byte) (crc >> 8);
        System.arraycopy(payload, 0, frame, 13, payload.length);
        crc = CrcUtil.crc16(frame, 13, payload.length);
        frame[13 + payload.length] = (byte) crc;
        frame[14 + payload.length] = (byte) (crc >> 8);
        return frame;
    }

    private static int u16(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
    }

    private void answer(int group, int command, int result, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        send(frame(group, command, result, bytes));
    }

    /**
     * Takes bytes as they come from the app and handles each whole frame whose CRCs hold; bytes
     * that start no valid frame are counted and skipped.
     */
    synchronized void feed(byte[] data, int count) {
        pending.write(data, 0, count);
        byte[] buffer = pending.toByteArray();
        int start = 0;
        while (buffer.length - start >= 13) {
            if (buffer[start] != 0x17 || buffer[start + 1] != (byte) 0xEA
                    || CrcUtil.crc16(buffer, start + 2, 9) != u16(buffer, start + 11)) {
                start++;
                strayBytes++;
                continue;
            }
            int length = 13 + u16(buffer, start + 2);
            if (buffer.length - start < length) {
                break;
            }
            if (CrcUtil.crc16(buffer, start + 13, length - 15) == u16(buffer, start + length - 2)) {
                handle(buffer[start + 8], buffer[start + 9], Arrays.copyOfRange(buffer, start + 13, start + length - 2));
            }
            start += length;
        }
        pending.reset();
        pending.write(buffer, start, buffer.length - start);
    }

    private void handle(int group, int command, byte[] payload) {
        if (group == 0x0A) {
            switch (command) {
                case 0x03:
                    answer(group, command, 1, model, hardware, software, software >> 8, software >> 16, software >> 24);
                    break;
                case 0x01:
                    int[] status = new int[34];
                    status[0] = power;
                    status[2] = line;
                    status[4] = light;
                    status[33] = luminance;
                    answer(group, command, 1, status);
                    break;
                case 0x0A:
                case 0x0F:
                    power = command == 0x0A ? 1 : 0;
                    answer(group, command, 1, power);
                    break;
                case 0x14:
                case 0x19:
                    line = command == 0x14 ? 1 : 0;
                    answer(group, command, 1, line);
                    break;
                default:
            }
        } else if (group == 0x1E) {
            if (command == 0x1E) {
                luminance = payload[0];
            } else {
                light = command == 0x0A ? 1 : 0;
            }
            answer(group, command, 1, light, luminance);
        } else if (group == 0x14) {
            takeFirmware(command, payload);
        }
    }

    private void takeFirmware(int command, byte[] payload) {
        if (command == 0x0A) {
            imageSize = u16(payload, 0) | u16(payload, 2) << 16;
            imagePackets = u16(payload, 4);
            imageMd5 = Arrays.copyOfRange(payload, 6, 22);
            image = new ByteArrayOutputStream();
            nextPacket = 1;
            answer(0x14, command, 1);
            return;
        }
        int index = u16(payload, 0);
        if (image == null || index != nextPacket) {
            answer(0x14, command, 4);
            return;
        }
        image.write(payload, 2, payload.length - 2);
        nextPacket++;
        if (index > stallsAfterPacket) {
            return;
        }
        answer(0x14, command, 1);
        if (index == imagePackets) {
            byte[] received = image.toByteArray();
            image = null;
            boolean good = false;
            try {
                good = received.length == imageSize
                        && Arrays.equals(MessageDigest.getInstance("MD5").digest(received), imageMd5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (good) {
                firmware = received;
            }
            // The box checks the image before it answers: ACK, or error 6 for an MD5 mismatch.
            final int result = good ? 1 : 6;
            worker.schedule(() -> toApp.accept(frame(0x14, command, result, new byte[0])), 500, TimeUnit.MILLISECONDS);
        }
    }

    /** Robolectric's GATT shadow, passing each write on to the box that owns the characteristic. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            boolean written = super.writeCharacteristic(characteristic);
            ControlBox box = BY_CHARACTERISTIC.get(characteristic);
            if (written && box != null) {
                byte[] value = characteristic.getValue();
                box.feed(value, value.length);
            }
            return written;
        }
    }
}
