/*
 * Serves a ready PDF held in memory to Android's print framework. onLayout reports one document
 * under the title with no page count set. onWrite copies every byte to the descriptor the spooler
 * supplies, and onFinish runs the callback once the framework is done with the job.
 */
package com.renberia.app;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Hands an already made PDF to the print spooler as one document named by the title, and runs
 * finished when the spooler is done with it.
 */
final class PdfAdapter extends PrintDocumentAdapter {
    private final byte[] pdf; private final String title; private final Runnable finished;
    PdfAdapter(Context context, byte[] pdf, String title, Runnable finished) { this.pdf=pdf; this.title=title; this.finished=finished; }

    @Override
    public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
        if (cancel.isCanceled()) { callback.onLayoutCancelled(); return; }
        // On the first layout old is null, so equals returns false and the layout counts as
        // changed; after that, only attributes that differ from the previous ones count as a
        // change.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(title).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), !attributes.equals(old));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel, WriteResultCallback callback) {
        if (cancel.isCanceled()) { callback.onWriteCancelled(); return; }
        // The requested page ranges are ignored: the whole PDF is written and reported as all
        // pages. Any exception, including a failed write, is passed to onWriteFailed with its
        // message.
        try (OutputStream out=new FileOutputStream(destination.getFileDescriptor())) { out.write(pdf); callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES}); }
        catch (Exception e) { callback.onWriteFailed(e.getMessage()); }
    }

    @Override
    public void onFinish() { finished.run(); }
}
