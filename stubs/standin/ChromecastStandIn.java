// Stand-in for a Chromecast on the network (reached through Google Play services' Cast API): the
// device's side. It keeps a volume in 0.0..1.0 (0.5 at first) and the clients connected to it;
// setVolume tells each connected client's Cast.Listener onVolumeChanged on the main looper.
// android.support.v7.media.MediaRouter offers it as a route when Cast discovery is requested.
package standin;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ChromecastStandIn {
    public static final String DEVICE_ID = "standin-chromecast";
    public static final String FRIENDLY_NAME = "Stand-in Chromecast";
    public static final String DESCRIPTION = "Chromecast";

    private static double volume = 0.5;
    private static final Map<GoogleApiClient, Cast.Listener> sessions = new LinkedHashMap<GoogleApiClient, Cast.Listener>();

    private ChromecastStandIn() {
    }

    public static CastDevice device() {
        return new CastDevice(DEVICE_ID, FRIENDLY_NAME);
    }

    // Called by Cast.API when a client connects; true when the options name this device.
    public static synchronized boolean connect(GoogleApiClient client, CastDevice device, Cast.Listener listener) {
        if (device == null || !DEVICE_ID.equals(device.getDeviceId())) {
            return false;
        }
        sessions.put(client, listener);
        return true;
    }

    public static synchronized void disconnect(GoogleApiClient client) {
        sessions.remove(client);
    }

    public static synchronized boolean isConnected(GoogleApiClient client) {
        return sessions.containsKey(client);
    }

    public static synchronized int getConnectedClientCount() {
        return sessions.size();
    }

    public static synchronized double getVolume() {
        return volume;
    }

    // Kept in 0.0..1.0; every connected client's listener hears onVolumeChanged.
    public static void setVolume(double newVolume) {
        final List<Cast.Listener> listeners;
        synchronized (ChromecastStandIn.class) {
            if (Double.isNaN(newVolume)) {
                throw new IllegalArgumentException("Volume cannot be NaN");
            }
            volume = Math.max(0.0, Math.min(1.0, newVolume));
            listeners = new ArrayList<Cast.Listener>(sessions.values());
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (final Cast.Listener listener : listeners) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVolumeChanged();
                    }
                });
            }
        }
    }

    // For tests: volume 0.5 and no client connected.
    public static synchronized void reset() {
        volume = 0.5;
        sessions.clear();
    }
}
