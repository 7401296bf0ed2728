/*
 * Reads the stream to its end in 4 KB pieces and hashes it; the stream is left open for the
 * caller.
 */
package cn.hs.ble_rc;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    /**
     * MD5 of the whole stream as 32 lower-case hex digits, or null when it can't be read.
     */
    public static String getMd5(InputStream inputStream) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            // The positive BigInteger and the %032x padding keep leading zero bytes, so the result
            // is always 32 digits.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
