/*
 * Holds one RFCOMM socket to the box, opened with the standard Serial Port Profile UUID, and
 * reports to the handler with the same what codes as the BLE link: 1 for states, 2 for frames, 3
 * for writes, 4 for the name and 5 for a toast. connect opens the socket on a new thread; once it
 * connects, a second thread reads until the stream ends and then falls back to state 1. The socket
 * and its output stream are shared by these threads and the callers, so the fields are only
 * touched under the object's lock, while the blocking connect, read and write calls run outside
 * it.
 */
package cn.hs.ble_rc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The classic (SPP over RFCOMM) link to the control box: connects on a thread of its own, then a
 * reading thread hands whole frames on. Reports to the handler as MainActivity reads it.
 */
public class ClassicConnection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler handler;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private int state; // 0 none, 1 listening, 2 connecting, 3 connected

    public ClassicConnection(Context context, Handler handler) {
        this.handler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        state = newState;
        handler.obtainMessage(1, newState, -1).sendToTarget();
    }

    /** Drops any connection and waits for the user to connect again. */
    public synchronized void start() {
        closeSocket();
        setState(1);
    }

    public synchronized void stop() {
        closeSocket();
        setState(0);
    }

    /**
     * Callers hold the lock; closing the socket also ends a read blocked on it, which is how the
     * reading thread stops.
     */
    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
            outputStream = null;
        }
    }

    public synchronized void connect(final BluetoothDevice device) {
        // An earlier socket is closed first, so its reading thread finds socket changed and
        // reports nothing.
        closeSocket();
        setState(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket newSocket = null;
                try {
                    newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // connect blocks until the box accepts or the attempt fails, which is why it
                    // runs off the caller's thread.
                    newSocket.connect();
                    connected(newSocket, device.getName());
                } catch (IOException e) {
                    try {
                        if (newSocket != null) {
                            newSocket.close();
                        }
                    } catch (IOException ignored) {
                    }
                    // A failed attempt stores no socket, shows the toast through what=5 and goes
                    // back to state 1.
                    sendText(handler, 5, "toast", "Unable to connect device");
                    setState(1);
                }
            }
        }).start();
    }

    private void connected(final BluetoothSocket newSocket, String name) throws IOException {
        // The input stream is taken before the socket is published, so a failure here leaves the
        // fields untouched and ends in the connect thread's catch.
        final InputStream inputStream = newSocket.getInputStream();
        synchronized (this) {
            socket = newSocket;
            outputStream = newSocket.getOutputStream();
        }
        sendText(handler, 4, "device_name", name);
        setState(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh reader per connection keeps leftover bytes of an earlier link from
                // prefixing this link's first frame.
                FrameReader frameReader = new FrameReader(handler);
                byte[] buffer = new byte[1024];
                try {
                    int count;
                    // read returns -1 at the end of the stream, and an IOException, such as the
                    // one a closed socket gives, also leaves the loop.
                    while ((count = inputStream.read(buffer)) > 0) {
                        frameReader.feed(buffer, count);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                synchronized (ClassicConnection.this) {
                    // A socket that stop() or start() already dropped is no longer reported.
                    if (socket == newSocket) {
                        closeSocket();
                        setState(1);
                    }
                }
            }
        }).start();
    }

    /**
     * The stream is copied under the lock but written outside it, so a slow write never holds up
     * stop() or start(); nothing is sent when not connected, and a failed write is only logged,
     * with no what=3 echo.
     */
    public void write(byte[] data) {
        OutputStream out;
        synchronized (this) {
            out = outputStream;
        }
        if (out == null) {
            return;
        }
        try {
            out.write(data);
            out.flush();
            handler.obtainMessage(3, data.length, -1, data).sendToTarget();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared with BleConnection: sends what with a one-entry Bundle that holds text under key.
     */
    static void sendText(Handler handler, int what, String key, String text) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
