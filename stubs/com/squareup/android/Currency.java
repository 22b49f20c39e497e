// Stand-in for the Square for Android API's Currency (that jar is not served).
package com.squareup.android;

public enum Currency {
    USD
}
