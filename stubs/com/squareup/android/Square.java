// Stand-in for the Square for Android API's Square (that jar is not served). A payment service is not rebuilt here:
// squareUp hands the bill to the Square app by intent, for a result under the caller's request code; nothing is paid.
package com.squareup.android;

import android.app.Activity;
import android.content.Intent;

public final class Square {
    public static final String ACTION_CHARGE = "com.squareup.android.action.CHARGE";
    public static final String EXTRA_TOTAL = "com.squareup.android.extra.TOTAL";
    public static final String EXTRA_CURRENCY = "com.squareup.android.extra.CURRENCY";

    private final Activity activity;

    public Square(Activity activity) {
        this.activity = activity;
    }

    public void squareUp(Bill bill, int requestCode) {
        int total = 0;
        Currency currency = Currency.USD;
        for (LineItem item : bill.items) {
            total += item.price;
            currency = item.currency;
        }
        Intent intent = new Intent(ACTION_CHARGE)
                .setPackage("com.squareup")
                .putExtra(EXTRA_TOTAL, total)
                .putExtra(EXTRA_CURRENCY, currency.name());
        activity.startActivityForResult(intent, requestCode);
    }
}
