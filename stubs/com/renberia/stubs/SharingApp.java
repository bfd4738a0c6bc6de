/*
 * Stand-in for another app that shares files: a content provider serving files of this machine
 * as content://com.renberia.share/<path>, with their display names and types.
 */
package com.renberia.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;

import org.robolectric.Robolectric;

public class SharingApp extends ContentProvider {
    public static final String AUTHORITY = "com.renberia.share";

    /** Registers the provider and gives the intent that shares the files: SEND for one, SEND_MULTIPLE for more. */
    public static Intent share(File... files) {
        Robolectric.setupContentProvider(SharingApp.class, AUTHORITY);
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) uris.add(new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build());
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return intent;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The projection is ignored and only DISPLAY_NAME is given, while the OpenableColumns
        // contract asks providers of openable URIs to support SIZE too, so a reader of SIZE finds
        // no such column here.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[]{new File(uri.getPath()).getName()});
        return cursor;
    }

    @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getPath()); }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
