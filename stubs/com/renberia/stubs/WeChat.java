/*
 * Stand-in for WeChat and its mini program: installs package com.tencent.mm with the signature
 * that the WeChat OpenSDK checks (read from the SDK's own constant) and a launch activity, and
 * serves the SDK's provider. A mini-program launch is recorded; pick() then plays the user picking
 * images there: it takes the task id and ticket from the launch path and uploads the images to
 * the image service with that ticket.
 */
package com.renberia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class WeChat extends ContentProvider {
    /** The paths of the mini-program launches, in order. */
    public static final List<String> LAUNCHES = new CopyOnWriteArrayList<>();

    public static void install(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(
            ReflectionHelpers.loadClass(WeChat.class.getClassLoader(), "com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(info.packageName, "com.tencent.mm.ui.LauncherUI");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        Robolectric.setupContentProvider(WeChat.class, "com.tencent.mm.sdk.comm.provider");
        LAUNCHES.clear();
    }

    /** The user picks these images in the mini program opened last: they go to its task. */
    public static void pick(List<File> images) throws Exception {
        Uri path = Uri.parse("/" + LAUNCHES.get(LAUNCHES.size() - 1));
        JSONArray files = new JSONArray();
        for (File image : images) files.put(new JSONObject().put("name", image.getName()).put("type", URLConnection.guessContentTypeFromName(image.getName()))
            .put("data", Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath()))));
        HttpURLConnection c = (HttpURLConnection) new URL(ImageService.BASE + "/" + path.getQueryParameter("id") + "/files").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + path.getQueryParameter("ticket"));
        try (OutputStream out = c.getOutputStream()) { out.write(new JSONObject().put("files", files).toString().getBytes(StandardCharsets.UTF_8)); }
        if (c.getResponseCode() != 200) throw new IllegalStateException("upload refused: " + c.getResponseCode());
    }

    @Override public boolean onCreate() { return true; }

    /** The SDK's launchWXMiniprogram query: selection arguments appId, userName, path, type, extData. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Real WeChat opens the mini program on this query; this stub only records the path from
        // the selection arguments, leaves the picking and upload to pick(), and returns null for
        // every URI.
        if (uri.getPath().equals("/launchWXMiniprogram")) LAUNCHES.add(args[2]);
        return null;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
