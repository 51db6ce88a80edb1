// Stand-in for Google Cast (com.google.android.gms.cast.Cast), which no registry serves: a plain
// stand-in. Cast.API connects a GoogleApiClient to the stand-in Chromecast (standin.ChromecastStandIn)
// when the options name that device; CastApi reads and sets that device's volume.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import standin.ChromecastStandIn;

public final class Cast {
    private Cast() {
    }

    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API", new Api.Connector<CastOptions>() {
        @Override
        public boolean connect(GoogleApiClient client, CastOptions options) {
            return ChromecastStandIn.connect(client, options.device, options.listener);
        }

        @Override
        public void disconnect(GoogleApiClient client) {
            ChromecastStandIn.disconnect(client);
        }
    });

    public static final class CastApi {
        private CastApi() {
        }

        public static double getVolume(GoogleApiClient client) {
            checkConnected(client);
            return ChromecastStandIn.getVolume();
        }

        public static void setVolume(GoogleApiClient client, double volume) {
            checkConnected(client);
            ChromecastStandIn.setVolume(volume);
        }

        private static void checkConnected(GoogleApiClient client) {
            if (client == null || !client.isConnected() || !ChromecastStandIn.isConnected(client)) {
                throw new IllegalStateException("Not connected to a Cast device");
            }
        }
    }

    public static class Listener {
        public void onApplicationStatusChanged() {
        }

        public void onVolumeChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public static final class CastOptions {
        final CastDevice device;
        final Listener listener;

        private CastOptions(CastDevice device, Listener listener) {
            this.device = device;
            this.listener = listener;
        }

        /**
         * Only the device is checked here; the library also throws NullPointerException for a null
         * listener.
         */
        public static Builder builder(CastDevice castDevice, Listener castListener) {
            if (castDevice == null) {
                throw new NullPointerException("CastDevice parameter cannot be null");
            }
            return new Builder(castDevice, castListener);
        }

        public static final class Builder {
            private final CastDevice device;
            private final Listener listener;

            private Builder(CastDevice device, Listener listener) {
                this.device = device;
                this.listener = listener;
            }

            public CastOptions build() {
                return new CastOptions(device, listener);
            }
        }
    }
}
