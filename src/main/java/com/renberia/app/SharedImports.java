/*
 * Stages files that other apps hand over through send or view intents by copying each into a
 * private directory as an id.bin data file plus an id.json manifest holding id, name and MIME
 * type. pending reads the manifests oldest first and returns a bounded batch with Base64 data,
 * together with any stored error message. acknowledge deletes both files of each id once the
 * caller has taken them. receive records failures in the shared error field instead of throwing,
 * and pending reports that field and then clears it. All three entry points are synchronized, so
 * calls on one instance never overlap.
 */
package com.renberia.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SharedImports {
    private final Context context;
    private final File directory;
    /**
     * Holds the last import failure message, and empty means none; receive sets it and pending
     * hands it out once and resets it.
     */
    private String error = "";

    SharedImports(Context c) {
        context = c;
        directory = new File(c.getFilesDir(), "shared-imports");
        directory.mkdirs();
    }

    /**
     * Returns quietly for a null intent or any other action. A validation or copy failure stops
     * the loop and is stored in error, so files copied before the failing one stay pending.
     */
    synchronized void receive(Intent intent) {
        try {
            if (intent == null) return;
            String action = intent.getAction();
            if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action) && !Intent.ACTION_VIEW.equals(action)) return;
            ArrayList<Uri> uris = new ArrayList<>();
            if (Intent.ACTION_VIEW.equals(action)) {
                if (intent.getData() != null) uris.add(intent.getData());
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (streams != null) uris.addAll(streams);
            } else {
                Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream != null) uris.add(stream);
            }
            // Clip data is read only when the action-specific extras gave no URI.
            if (uris.isEmpty() && intent.getClipData() != null) {
                for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                    Uri uri = intent.getClipData().getItemAt(i).getUri();
                    if (uri != null) uris.add(uri);
                }
            }
            // LinkedHashSet drops duplicate URIs and keeps their first-seen order, so the same
            // file shared twice counts once toward the limit of five.
            uris = new ArrayList<>(new LinkedHashSet<>(uris));
            if (uris.isEmpty()) {
                throw new IOException("未收到文件，请在微信文件页面选择其他应用打开");
            }
            if (uris.size() > 5) {
                throw new IOException("每次最多导入 5 个文件");
            }
            // pendingSize starts from the bytes already in the directory, manifests included, so
            // the 50 MB cap covers the whole queue and not just this intent.
            long pendingSize = 0;
            File[] existing = directory.listFiles();
            if (existing != null) for (File file : existing) pendingSize += file.length();
            for (Uri uri : uris) {
                // Only content URIs from other apps are accepted, never this app's own provider.
                if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || (context.getPackageName() + ".files").equals(uri.getAuthority())) {
                    throw new IOException("文件来源不支持，请先保存到手机后导入");
                }
                String name = null;
                try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                }
                // Falls back to the URI's last path segment when the provider gives no display
                // name.
                if (name == null) name = uri.getLastPathSegment();
                // The extension match is case-insensitive, and a name without one of these
                // extensions rejects the whole intent.
                if (name == null || !name.toLowerCase(Locale.ROOT).matches(".*\\.(pdf|docx?|xlsx?|csv|png|jpe?g|webp|heic)$")) {
                    throw new IOException("暂不支持此文件格式");
                }
                // Keeps the last 200 characters so the extension survives; a 250-character name
                // loses its first 50.
                if (name.length() > 200) name = name.substring(name.length() - 200);
                // A random UUID names both files, which keeps display names out of file paths and
                // gives acknowledge a 36-character id to match.
                String id = UUID.randomUUID().toString();
                File data = new File(directory, id + ".bin");
                try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(data)) {
                    if (in == null) throw new IOException("无法读取文件");
                    long copied = 0;
                    byte[] buffer = new byte[32768];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        copied += n;
                        pendingSize += n;
                        // Checked before the chunk is written, with 20 MB = 20,971,520 bytes per
                        // file; pendingSize grows across every URI of this intent, so a later file
                        // can fail after earlier ones fit.
                        if (copied > 20 * 1024 * 1024 || pendingSize > 50 * 1024 * 1024) {
                            throw new IOException("文件太大，单个最多 20MB，待导入总量最多 50MB");
                        }
                        out.write(buffer, 0, n);
                    }
                    if (copied == 0) throw new IOException("不能导入空文件");
                    String type = context.getContentResolver().getType(uri);
                    JSONObject manifest = new JSONObject().put("id", id).put("name", name).put("type", type == null ? "application/octet-stream" : type);
                    // The manifest is written only after the data is fully copied, and pending
                    // lists only .json files, so a half-copied .bin is never offered.
                    try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(directory, id + ".json")), "UTF-8")) {
                        writer.write(manifest.toString());
                    }
                } catch (Exception failure) {
                    // Removes the partial copy and manifest, then rethrows so the outer catch
                    // records the message.
                    data.delete();
                    new File(directory, id + ".json").delete();
                    throw failure;
                }
            }
        } catch (Exception failure) {
            // A failure with no message falls back to a generic read-failure text, and a later
            // failure overwrites an earlier one that was never reported.
            error = "导入失败：" + (failure.getMessage() == null ? "无法读取文件" : failure.getMessage());
        }
    }

    synchronized JSONObject pending() throws Exception {
        JSONArray files = new JSONArray();
        // Sorting by modification time returns files in roughly the order their manifests were
        // written, which is when each copy finished.
        File[] manifests = directory.listFiles((d, name) -> name.endsWith(".json"));
        if (manifests != null) Arrays.sort(manifests, Comparator.comparingLong(File::lastModified));
        long payload = 0;
        if (manifests != null) for (File manifest : manifests) {
            String text;
            try (InputStream in = new FileInputStream(manifest)) {
                text = new String(read(in, 64 * 1024), "UTF-8");
            }
            JSONObject item = new JSONObject(text);
            File data = new File(directory, item.getString("id") + ".bin");
            // A manifest whose data file is gone is deleted and skipped.
            if (!data.exists()) {
                manifest.delete();
                continue;
            }
            // Stops before a file would push the batch past 20 MB, but only when the batch already
            // holds a file, so a large file can still go out alone; with 15 MB taken, a 6 MB file
            // waits for the next call.
            if (payload + data.length() > 20 * 1024 * 1024 && files.length() > 0) break;
            try (InputStream in = new FileInputStream(data)) {
                item.put("data", Base64.encodeToString(read(in, 20 * 1024 * 1024), Base64.NO_WRAP));
            }
            payload += data.length();
            files.put(item);
            // At most five files per call; the rest stay on disk for a later call.
            if (files.length() >= 5) break;
        }
        String ready = error;
        error = "";
        return new JSONObject().put("files", files).put("error", ready);
    }

    /**
     * Ids must be 36 characters of lowercase hex and hyphens, the shape of a UUID string, which
     * also keeps dots and slashes out of the file names. An invalid id throws partway through, and
     * ids before it are already deleted.
     */
    synchronized void acknowledge(JSONArray ids) throws Exception {
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            if (!id.matches("[a-f0-9-]{36}")) throw new IOException("无效导入标识");
            new File(directory, id + ".json").delete();
            new File(directory, id + ".bin").delete();
        }
    }

    /**
     * Buffers the whole stream in memory and throws once the total would exceed maximum; exactly
     * maximum bytes is allowed.
     */
    private byte[] read(InputStream in, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[32768];
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (output.size() + n > maximum) throw new IOException("文件过大");
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }
}
