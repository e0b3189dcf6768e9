/*
 * Watches the default network and runs the recovered task on the main thread 600 ms after the
 * tracked network reports both internet and validated capabilities. Framework callbacks are
 * reposted to the main-looper handler, so state changes happen on that thread. start() registers
 * the callback, and stop() unregisters it and drops queued work. Each start or stop increments
 * epoch, and a posted event whose captured run no longer matches is discarded, so events from an
 * earlier registration cannot act on later state.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

final class ConnectivityWatch {
    final ConnectivityManager manager;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable recovered;
    ConnectivityManager.NetworkCallback callback;
    Network current;
    boolean listening = false;
    boolean usable = false;
    int epoch = 0;

    ConnectivityWatch(Context context, Runnable recovered) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.recovered = recovered;
    }

    void available(Network network) {
        if (!listening) return;
        current = network;
        // A newly available network must report validated internet again before recovered is
        // scheduled.
        usable = false;
        handler.removeCallbacks(recovered);
    }

    /**
     * If no network is tracked yet, the first one that reports capabilities is adopted. A
     * false-to-true change reschedules recovered, a change to false cancels it, and a true-to-true
     * change leaves any pending run alone.
     */
    void capabilities(Network network, boolean internet) {
        if (!listening || current != null && !current.equals(network)) return;
        if (current == null) current = network;
        boolean wasUsable = usable;
        usable = internet;
        if (usable && !wasUsable) {
            handler.removeCallbacks(recovered);
            handler.postDelayed(recovered, 600L);
        } else if (!usable) handler.removeCallbacks(recovered);
    }

    void lost(Network network) {
        // Losing a network other than the tracked one, such as the previous one after a switch,
        // changes nothing.
        if (!listening || !network.equals(current)) return;
        current = null;
        usable = false;
        handler.removeCallbacks(recovered);
    }

    void start() {
        if (listening || manager == null) return;
        listening = true;
        usable = false;
        current = null;
        final int run = ++epoch;
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { handler.post(() -> { if (run == epoch) available(network); }); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // The capability check runs when the callback arrives, so the posted task carries
                // only the resulting boolean.
                boolean internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                handler.post(() -> { if (run == epoch) capabilities(network, internet); });
            }
            @Override public void onLost(Network network) { handler.post(() -> { if (run == epoch) lost(network); }); }
        };
        try { manager.registerDefaultNetworkCallback(callback); }
        // If registration fails, stay in the not-listening state.
        catch (RuntimeException ignored) { listening = false; }
    }

    void stop() {
        if (!listening) return;
        listening = false;
        ++epoch;
        usable = false;
        current = null;
        // Clears every queued event and any pending recovered run on this handler, not just one of
        // them.
        handler.removeCallbacksAndMessages(null);
        try { manager.unregisterNetworkCallback(callback); }
        catch (RuntimeException ignored) { }
    }

}
