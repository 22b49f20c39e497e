// Stand-in for the Square for Android API's Bill (that jar is not served): the line items of one charge.
package com.squareup.android;

import java.util.Arrays;
import java.util.List;

public final class Bill {
    final List<LineItem> items;

    private Bill(List<LineItem> items) {
        this.items = items;
    }

    public static Bill containing(LineItem... items) {
        return new Bill(Arrays.asList(items));
    }
}
