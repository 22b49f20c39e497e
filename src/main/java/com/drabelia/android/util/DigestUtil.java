/*
 * Hashing helpers that encode text as CP1252 and turn it into an MD5 hex string or into a small
 * integer taken from a SHA-1 digest.
 */
package com.drabelia.android.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

    /**
     * @return lowercase hex string of the given bytes
     */
    public static String hex(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            // OR-ing with 0x100 forces three hex digits, so substring(1, 3) keeps a two-digit byte
            // with its leading zero: 0x0A gives 10a, then 0a.
            sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }

    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Returns null when the algorithm or the CP1252 charset is unavailable.
            return hex(md.digest(message.getBytes("CP1252")));
        } catch (NoSuchAlgorithmException
                | UnsupportedEncodingException e) {
        }
        return null;
    }

    public static int sha1int (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(message.getBytes("CP1252"));
            // The first 7 hex digits are 28 bits, so the value always fits a non-negative int (at
            // most 268435455); 0 on failure is also a possible hash result.
            return Integer.parseInt(DigestUtil.hex(md.digest()).substring(0, 7), 16);
        } catch (NoSuchAlgorithmException
                | UnsupportedEncodingException e) {
        }
        return 0;
    }

}
