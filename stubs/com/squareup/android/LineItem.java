// Stand-in for the Square for Android API's LineItem (that jar is not served): one priced line of a bill.
package com.squareup.android;

public final class LineItem {
    final int price;
    final Currency currency;

    private LineItem(Builder builder) {
        price = builder.price;
        currency = builder.currency;
    }

    public static final class Builder {
        private int price;
        private Currency currency = Currency.USD;

        public Builder price(int price, Currency currency) {
            this.price = price;
            this.currency = currency;
            return this;
        }

        public LineItem build() {
            return new LineItem(this);
        }
    }
}
