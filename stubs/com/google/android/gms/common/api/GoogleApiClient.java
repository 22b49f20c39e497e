// Stand-in for Google Play services' GoogleApiClient: nothing remote to reach, so connect() connects at once and calls
// the connection callbacks; the location stand-ins take the platform LocationManager from its context.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(@Nullable Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
            callbacks.onConnected(null);
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(@NonNull Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Every API here is served by the stand-ins in-process, so there is nothing to set up per API.
         */
        public Builder addApi(@NonNull Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(@NonNull ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * Connecting cannot fail here, so the listener is never called.
         */
        public Builder addOnConnectionFailedListener(@NonNull OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
