package com.drabelia.android.ui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts only a number with at most digitsBeforePoint digits before the decimal point and
 * digitsAfterPoint after it; an edit that would break that is dropped.
 */
public class MoneyValueFilter implements InputFilter {
    private final int digitsBeforePoint;
    private final int digitsAfterPoint;

    public MoneyValueFilter(int digitsBeforePoint, int digitsAfterPoint) {
        this.digitsBeforePoint = digitsBeforePoint;
        this.digitsAfterPoint = digitsAfterPoint;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        String pattern = "-?\\d{0," + digitsBeforePoint + "}(\\.\\d{0," + digitsAfterPoint + "})?";
        return result.matches(pattern) ? null : "";
    }
}
