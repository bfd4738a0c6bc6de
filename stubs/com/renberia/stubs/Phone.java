/*
 * Stand-in for the phone's other apps and its network, for tests and the example: it answers what
 * the app starts for a result (the camera writes the photo it was given to EXTRA_OUTPUT, the
 * document picker returns the file it was given; without one, each cancels) and plays the mDNS
 * responder for the printers given, once for each discovery the app starts.
 */
package com.renberia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNsdManager;

public final class Phone implements Runnable {
    private final Activity activity;
    public File photo, saveTo;
    public final List<NsdServiceInfo> printers = new ArrayList<>();
    private final Set<NsdManager.DiscoveryListener> answered = Collections.newSetFromMap(new WeakHashMap<>());

    public Phone(Activity activity) { this.activity = activity; }

    /** Announces an IPP printer at an address such as ipp://10.231.0.2:8631/ipp/print. */
    public Phone printer(String name, String address) throws Exception {
        URI uri = new URI(address);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_ipp._tcp");
        info.setHost(InetAddress.getByName(uri.getHost()));
        info.setPort(uri.getPort());
        info.setAttribute("rp", uri.getPath().substring(1));
        printers.add(info);
        return this;
    }

    @Override
    public void run() {
        try {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) answer(started.intent, started.requestCode);
            ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(Context.NSD_SERVICE));
            List<NsdManager.DiscoveryListener> listeners = nsd.getDiscoveryListeners("_ipp._tcp");
            if (listeners != null) for (NsdManager.DiscoveryListener listener : listeners) {
                if (!answered.add(listener)) continue;
                for (NsdServiceInfo printer : printers) {
                    listener.onServiceFound(printer);
                    for (NsdManager.ResolveListener resolve : nsd.getResolveListeners(printer)) resolve.onServiceResolved(printer);
                }
            }
        } catch (Exception e) { throw new AssertionError(e); }
    }

    private void answer(Intent intent, int request) throws Exception {
        Intent result = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && photo != null) {
            try (OutputStream out = activity.getContentResolver().openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) { out.write(Files.readAllBytes(photo.toPath())); }
            result = new Intent();
        } else if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction()) && saveTo != null) {
            result = new Intent().setData(Uri.fromFile(saveTo));
        }
        shadowOf(activity).receiveResult(intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }
}
