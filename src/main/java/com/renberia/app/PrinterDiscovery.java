package com.renberia.app;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks for IPP printers (_ipp._tcp) on the local network for a few seconds, then hands the ones
 * it resolved to the callback on the main thread, each with its name and ipp:// address.
 */
final class PrinterDiscovery {
    /**
     * Every search answers after this delay with whatever has resolved by then; if nothing
     * resolved, the answer is an empty array.
     */
    private static final long WAIT_MS = 4000;
    private final NsdManager nsd;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<NsdManager.DiscoveryListener> running = new ArrayList<>();

    PrinterDiscovery(Context context) {
        nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /** Called on the main thread. Each call searches on its own and answers once. */
    void start(Consumer<JSONArray> callback) {
        // Resolve callbacks may arrive off the main thread, so the writes here and the final read
        // both hold this map's lock. The map is keyed by service name, so a printer resolved twice
        // keeps one entry, in the position of its first resolution.
        Map<String, JSONObject> found = new LinkedHashMap<>();
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String type, int code) {}
            @Override public void onStopDiscoveryFailed(String type, int code) {}
            @Override public void onDiscoveryStarted(String type) {}
            @Override public void onDiscoveryStopped(String type) {}
            @Override public void onServiceLost(NsdServiceInfo service) {}
            @Override public void onServiceFound(NsdServiceInfo service) {
                nsd.resolveService(service, new NsdManager.ResolveListener() {
                    @Override public void onResolveFailed(NsdServiceInfo info, int code) {}
                    @Override public void onServiceResolved(NsdServiceInfo info) {
                        // The TXT record rp holds the resource path without its leading slash.
                        byte[] rp = info.getAttributes().get("rp");
                        String path = rp == null ? "ipp/print" : new String(rp, StandardCharsets.UTF_8);
                        try {
                            JSONObject printer = new JSONObject().put("name", info.getServiceName())
                                .put("address", "ipp://" + info.getHost().getHostAddress() + ":" + info.getPort() + "/" + path);
                            synchronized (found) { found.put(info.getServiceName(), printer); }
                        } catch (Exception ignored) {}
                    }
                });
            }
        };
        running.add(listener);
        nsd.discoverServices("_ipp._tcp", NsdManager.PROTOCOL_DNS_SD, listener);
        main.postDelayed(() -> {
            // Only a search still listed is stopped, so a search that destroy has already ended is
            // not stopped again.
            if (running.remove(listener)) stop(listener);
            synchronized (found) { callback.accept(new JSONArray(found.values())); }
        }, WAIT_MS);
    }

    void destroy() {
        // Passing null removes every pending answer, so no callback ever runs for a search that
        // destroy ended.
        main.removeCallbacksAndMessages(null);
        for (NsdManager.DiscoveryListener listener : running) stop(listener);
        running.clear();
    }

    /** A search that failed to start is no longer registered, and NsdManager refuses to stop it. */
    private void stop(NsdManager.DiscoveryListener listener) {
        try { nsd.stopServiceDiscovery(listener); } catch (IllegalArgumentException notRegistered) {}
    }
}
