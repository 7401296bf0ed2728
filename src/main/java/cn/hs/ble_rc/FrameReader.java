/*
 * Appends each chunk to a pending buffer, cuts every complete frame out of it and keeps the rest
 * for the next call; feed is synchronized so chunks from different threads can't interleave.
 */
package cn.hs.ble_rc;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Joins the bytes a link receives into whole frames (0x17 0xEA, then the payload length in bytes
 * 2-3, low byte first, 13 bytes more than it) and hands each on to the handler as what=2.
 */
class FrameReader {
    private final Handler handler;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    FrameReader(Handler handler) {
        this.handler = handler;
    }

    synchronized void feed(byte[] data, int count) {
        pending.write(data, 0, count);
        byte[] buffer = pending.toByteArray();
        int start = 0;
        while (buffer.length - start >= 4) {
            // Bytes before a sync pair are dropped one at a time.
            if (buffer[start] != 0x17 || buffer[start + 1] != (byte) 0xEA) {
                start++;
                continue;
            }
            // For length bytes 05 00 the payload is 5 and the frame 18 bytes.
            int length = 13 + ((buffer[start + 2] & 0xFF) | (buffer[start + 3] & 0xFF) << 8);
            if (buffer.length - start < length) {
                break;
            }
            handler.obtainMessage(2, Arrays.copyOfRange(buffer, start, start + length)).sendToTarget();
            start += length;
        }
        pending.reset();
        pending.write(buffer, start, buffer.length - start);
    }
}
