/*
 * Hashes text with MD5 and returns the digest as a hex string.
 */
package com.teltania.habitbull.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncodingUtils {

    // MD5 of the text (UTF-8) as 32 lowercase hex digits
    public static String MD5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Masking turns each byte into 0 to 255, so each byte gives exactly two hex
                // digits; -1 gives "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this wrapping exception is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }
}
