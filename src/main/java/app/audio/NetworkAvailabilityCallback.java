package app.audio;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import B1.i_2;
import m2.c_2;
import n2.o_2;

public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final ConnectivityManager connectivity;
    public final i_2 events;

    public NetworkAvailabilityCallback(i_2 events, ConnectivityManager connectivity) {
        this.events = events;
        this.connectivity = connectivity;
    }

    @Override
    public void onAvailable(final Network network) {
        // Unregistering right after reporting stops later network changes from sending further
        // results.
        this.events.success(o_2.o0(new c_2("ok", Boolean.TRUE)));
        this.connectivity.unregisterNetworkCallback(this);
    }

    @Override
    public void onCapabilitiesChanged(final Network network, final NetworkCapabilities caps) {
        // Capability changes and losses are not reported; the callback stays registered until it
        // is available or unavailable.
        super.onCapabilitiesChanged(network, caps);
    }

    @Override
    public void onLost(final Network network) {
        super.onLost(network);
    }

    @Override
    public void onUnavailable() {
        // Failure is reported with reason connection_failed, then the callback is removed as on
        // success.
        this.events.success(o_2.p0(new c_2("ok", Boolean.FALSE), new c_2("reason", "connection_failed")));
        this.connectivity.unregisterNetworkCallback(this);
    }
}
