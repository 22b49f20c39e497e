package com.drabelia.android.util;

import android.location.Address;

/**
 * Display text for platform Address objects.
 */
public class AddressHelper {

    /**
     * The address lines joined with ", ", e.g. "12, Queen Street, Auckland, New Zealand". An
     * address without lines gives "".
     */
    public static String formattedAddress(Address address) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line == null || line.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(line);
        }
        return builder.toString();
    }
}
