/*
 * Runs an image import through a WeChat mini program and a remote task service at BASE. start
 * creates a server task, stores its id, receiver token and expiry in private SharedPreferences,
 * and then launches the mini program with the task id and upload token so images can be picked and
 * uploaded there. pending polls the task with the receiver token and, once the status is ready,
 * downloads every image and returns them Base64-encoded. acknowledge deletes the task on the
 * server and clears the stored state. The preferences hold one task at a time, and start refuses
 * to replace a task whose images are ready but not yet collected.
 */
package com.renberia.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.webkit.JavaScriptReplyProxy;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WechatImages {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String MINI_ID = "YOUR_MINI_PROGRAM_ID";
    /**
     * A system property can override the base URL, and every request path is appended to it.
     */
    private static final String BASE = System.getProperty("wechat.images.base", "https://service.example/api/v1/wechat-mobile-images");

    private final Activity activity;
    private final SharedPreferences prefs;
    private final IWXAPI api;

    public WechatImages(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("wechat_image_transfer", Activity.MODE_PRIVATE);
        // The SDK handle is created and registered with APP_ID once per instance; start uses it to
        // check that WeChat is installed and to send the launch request.
        api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
        api.registerApp(APP_ID);
    }

    private HttpURLConnection connect(String method, String path, String token) throws Exception {
        // Path must be empty or made of slash-separated alphanumeric segments.
        if (!path.matches("(/[a-zA-Z0-9/-]+)?")) throw new IOException("无效请求路径");
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so a 3xx answer reaches callers as a non-200 code.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setRequestProperty("X-Requested-With", "excel-first");
        // Only the task-creating POST in start passes no token.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        return c;
    }

    /**
     * Closes the input stream when done and throws once the total would exceed maximum bytes.
     */
    private byte[] bytes(InputStream input, int maximum) throws Exception {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (out.size() + n > maximum) throw new IOException("文件超过限制");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Sends body as UTF-8 JSON when it is given and requires HTTP 200. It expects an envelope
     * whose errorInfo is null or absent and returns its data object; any other errorInfo becomes
     * an IOException carrying its msg.
     */
    private JSONObject json(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = connect(method, path, token);
        try {
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (c.getResponseCode() != 200) throw new IOException("图片服务暂不可用，请稍后重试");
            // Responses larger than 64 KB are rejected by bytes.
            JSONObject response = new JSONObject(new String(bytes(c.getInputStream(), 64 * 1024), StandardCharsets.UTF_8));
            if (!response.isNull("errorInfo")) throw new IOException(response.getJSONObject("errorInfo").optString("msg", "图片导入失败"));
            return response.getJSONObject("data");
        } finally {
            c.disconnect();
        }
    }

    /**
     * Network calls run on the caller's thread, and only the SDK launch is posted to the UI
     * thread. The launch result or its error goes back through reply with answer as the envelope,
     * while failures before the launch are thrown to the caller.
     */
    public void start(JavaScriptReplyProxy reply, JSONObject answer) throws Exception {
        // An expired stored task is forgotten locally first, so it is neither polled nor deleted
        // on the server.
        if (prefs.getLong("expires", 0) < System.currentTimeMillis()) prefs.edit().clear().apply();
        if (!api.isWXAppInstalled()) throw new IOException("请先安装微信");
        String old = prefs.getString("id", "");
        if (!old.isEmpty()) {
            // A stored unexpired task is checked first: a ready one blocks the new start, and any
            // other is deleted on the server on a best-effort basis and then forgotten locally.
            JSONObject state = json("GET", "/" + old, prefs.getString("receiver", null), null);
            if (state.optString("status").equals("ready")) throw new IOException("请先返回 App 接收上次选择的图片");
            try {
                json("DELETE", "/" + old, prefs.getString("receiver", null), new JSONObject());
            } catch (Exception ignored) {}
            prefs.edit().clear().apply();
        }
        JSONObject task = json("POST", "", null, new JSONObject().put("max_files", 5));
        prefs.edit().putString("id", task.getString("id"))
            .putString("receiver", task.getString("receiver_token"))
            .putLong("expires", (long) (task.getDouble("expires_at") * 1000)).apply();
        // The upload token is URL-encoded because it goes into the query string, while the id is
        // inserted as it is.
        String path = "pages/app-import/index?id=" + task.getString("id") + "&ticket=" + URLEncoder.encode(task.getString("upload_token"), "UTF-8");
        activity.runOnUiThread(() -> {
            try {
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = MINI_ID;
                req.path = path;
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
                // A false return from sendReq becomes an error posted to the page.
                if (!api.sendReq(req)) throw new IOException("无法打开微信选图，请检查应用签名和小程序关联");
                answer.put("result", new JSONObject().put("opened", true));
                reply.postMessage(answer.toString());
            } catch (Exception e) {
                // If posting the error also fails, it is dropped.
                try { answer.put("error", e.getMessage()); reply.postMessage(answer.toString()); } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Returns an empty list with no flag when no task is stored. It sets expired after clearing a
     * lapsed task, and sets waiting while the server status is anything but ready.
     */
    public JSONObject pending() throws Exception {
        String id = prefs.getString("id", "");
        if (id.isEmpty()) return new JSONObject().put("files", new JSONArray());
        if (prefs.getLong("expires", 0) < System.currentTimeMillis()) {
            prefs.edit().clear().apply();
            return new JSONObject().put("files", new JSONArray()).put("expired", true);
        }
        String token = prefs.getString("receiver", null);
        JSONObject state = json("GET", "/" + id, token, null);
        if (!state.optString("status").equals("ready")) return new JSONObject().put("files", new JSONArray()).put("waiting", true);
        JSONArray result = new JSONArray();
        JSONArray files = state.getJSONArray("files");
        int total = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            // Files are fetched by their index in the server's list, and each returned id is the
            // task id, a colon, then that index.
            HttpURLConnection c = connect("GET", "/" + id + "/files/" + i, token);
            byte[] data;
            try {
                // Each download must answer 200 with an image/ content type. Any failure aborts
                // the whole call and leaves the task stored, so a later call can retry.
                if (c.getResponseCode() != 200 || c.getContentType() == null || !c.getContentType().startsWith("image/")) throw new IOException("图片下载失败，请重试");
                data = bytes(c.getInputStream(), 20 * 1024 * 1024);
            } finally { c.disconnect(); }
            total += data.length;
            // The 20 MB cap applies to all images together. Exceeding it fails the whole call and
            // ends the task (deleted on the server on a best-effort basis), so a new one can start.
            if (total > 20 * 1024 * 1024) {
                try {
                    json("DELETE", "/" + id, token, new JSONObject());
                } catch (Exception ignored) {}
                prefs.edit().clear().apply();
                throw new IOException("图片合计超过20MB，请重新选择");
            }
            result.put(new JSONObject()
                .put("id", id + ":" + i)
                .put("name", file.getString("name"))
                .put("type", file.getString("type"))
                .put("data", Base64.encodeToString(data, Base64.NO_WRAP))
                .put("wechatMini", true));
        }
        return new JSONObject().put("files", result);
    }

    /**
     * The server delete is not wrapped here: if it fails, the exception propagates and the local
     * state is kept, so the next pending still sees the task. With no stored task it only reports
     * saved.
     */
    public JSONObject acknowledge() throws Exception {
        String id = prefs.getString("id", "");
        if (!id.isEmpty()) {
            json("DELETE", "/" + id, prefs.getString("receiver", null), new JSONObject());
            prefs.edit().clear().apply();
        }
        return new JSONObject().put("saved", true);
    }
}
