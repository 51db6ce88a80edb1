// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), which
// no registry serves: a plain stand-in. connect() reaches each added API's far end on the main
// looper, then calls onConnected, or onConnectionFailed when one is not reached.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects the added APIs in the order they were added, in a task posted to the main looper. If
 * one refuses, it disconnects the ones already reached and gives every failed-listener
 * NETWORK_ERROR. Otherwise it marks itself connected and calls each onConnected with null. A
 * disconnect() before the post runs cancels the attempt.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Map<Api<?>, Object> apis = new LinkedHashMap<Api<?>, Object>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * This builds even when no API was added; the real builder throws in that case.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Map<Api<?>, Object> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        apis = new LinkedHashMap<Api<?>, Object>(builder.apis);
        callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                List<Api<?>> reached = new ArrayList<Api<?>>();
                for (Map.Entry<Api<?>, Object> entry : apis.entrySet()) {
                    if (!entry.getKey().connect(GoogleApiClient.this, entry.getValue())) {
                        for (Api<?> api : reached) {
                            api.disconnect(GoogleApiClient.this);
                        }
                        for (OnConnectionFailedListener listener : failedListeners) {
                            listener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
                        }
                        return;
                    }
                    reached.add(entry.getKey());
                }
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        if (connected) {
            connected = false;
            for (Api<?> api : apis.keySet()) {
                api.disconnect(this);
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }
}
