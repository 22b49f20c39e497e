// Stand-in for Google Play services' Api: the token of an API added to a GoogleApiClient (LocationServices.API here).
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
