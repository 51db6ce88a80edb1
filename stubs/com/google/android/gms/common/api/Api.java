// Stand-in for Google Play services' Api (com.google.android.gms.common.api), which no registry
// serves: a plain stand-in naming one API and how a GoogleApiClient connects to its far end.
package com.google.android.gms.common.api;

public final class Api<O> {
    // How the far end of this API is reached when a client connects.
    public interface Connector<O> {
        boolean connect(GoogleApiClient client, O options);

        void disconnect(GoogleApiClient client);
    }

    private final String name;
    private final Connector<O> connector;

    public Api(String name, Connector<O> connector) {
        this.name = name;
        this.connector = connector;
    }

    @SuppressWarnings("unchecked")
    boolean connect(GoogleApiClient client, Object options) {
        return connector.connect(client, (O) options);
    }

    void disconnect(GoogleApiClient client) {
        connector.disconnect(client);
    }

    @Override
    public String toString() {
        return name;
    }
}
