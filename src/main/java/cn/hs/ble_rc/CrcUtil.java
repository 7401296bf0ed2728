/*
 * Computes the 16-bit check bit by bit, low bit first; for the ASCII bytes 123456789 it returns
 * 0x4B37, and for count 0 it returns 0xFFFF.
 */
package cn.hs.ble_rc;

/**
 * CRC-16/MODBUS (reflected polynomial 0xA001, start 0xFFFF), the check every frame to and from
 * the control box carries.
 */
public class CrcUtil {
    public static int crc16(byte[] data, int offset, int count) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + count; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
