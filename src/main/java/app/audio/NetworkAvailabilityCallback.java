package app.audio;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final ConnectivityManager connectivity;
    public final MethodChannel.Result events;

    public NetworkAvailabilityCallback(MethodChannel.Result events, ConnectivityManager connectivity) {
        this.events = events;
        this.connectivity = connectivity;
    }

    @Override
    public void onAvailable(final Network network) {
        // Unregistering right after reporting stops later network changes from sending further
        // results.
        this.events.success(MapsKt.mapOf(new Pair<>("ok", Boolean.TRUE)));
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
        this.events.success(MapsKt.mapOf(new Pair<String, Object>("ok", Boolean.FALSE), new Pair<String, Object>("reason", "connection_failed")));
        this.connectivity.unregisterNetworkCallback(this);
    }
}
