/*
 * Stand-in for Android's print spooler (Robolectric has no PrintManager of its own): print() hands
 * back a job and then drives the app's adapter as the spooler does, start, layout, write and
 * finish, keeping each document written to it. A job set to be cancelled ends before layout.
 */
package com.renberia.stubs;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class ShadowPrintSpooler {
    @RealObject private PrintManager real;
    private final Map<PrintJobId, PrintJobInfo> jobs = new HashMap<>();
    /** The documents written to the spooler, by the names their adapters gave them. */
    public final Map<String, byte[]> documents = new LinkedHashMap<>();
    /** When set, the next job is cancelled as a user would in the print dialog. */
    public boolean cancelNext;

    /**
     * Unlike the platform, no print dialog is shown and no printer is chosen; the adapter is
     * driven directly with the caller's attributes.
     */
    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(name);
        info.setAttributes(attributes);
        info.setState(PrintJobInfo.STATE_CREATED);
        jobs.put(info.getId(), info);
        boolean cancel = cancelNext;
        cancelNext = false;
        new Handler(Looper.getMainLooper()).post(() -> spool(info, adapter, attributes, cancel));
        return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, real));
    }

    private void spool(PrintJobInfo info, PrintDocumentAdapter adapter, PrintAttributes attributes, boolean cancel) {
        adapter.onStart();
        if (cancel) { info.setState(PrintJobInfo.STATE_CANCELED); adapter.onFinish(); return; }
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo document, boolean changed) {
                try {
                    File file = File.createTempFile("spooled-", ".pdf");
                    ParcelFileDescriptor destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY);
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] pages) {
                            try { destination.close(); documents.put(document.getName(), Files.readAllBytes(file.toPath())); file.delete(); info.setState(PrintJobInfo.STATE_QUEUED); }
                            catch (Exception e) { info.setState(PrintJobInfo.STATE_FAILED); }
                            adapter.onFinish();
                        }
                        @Override public void onWriteFailed(CharSequence error) { info.setState(PrintJobInfo.STATE_FAILED); adapter.onFinish(); }
                    });
                } catch (Exception e) { info.setState(PrintJobInfo.STATE_FAILED); adapter.onFinish(); }
            }
            @Override public void onLayoutFailed(CharSequence error) { info.setState(PrintJobInfo.STATE_FAILED); adapter.onFinish(); }
        }, null);
    }

    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId id) { return jobs.get(id); }
}
