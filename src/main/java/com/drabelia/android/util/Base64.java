package com.drabelia.android.util;

/**
 * Base64 encoding through the platform encoder. Flags are android.util.Base64's, e.g. 2
 * (NO_WRAP) for one line without breaks, as used for data: URIs.
 */
public class Base64 {

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
