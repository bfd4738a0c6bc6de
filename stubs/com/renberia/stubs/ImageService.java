/*
 * Small working replacement for the WeChat image service (/api/v1/wechat-mobile-images), on
 * 127.0.0.1 at the address that the setting wechat.images.base names. POST creates a task with
 * its receiver and upload tokens; GET /{id} tells waiting or ready with the files' names and
 * types; GET /{id}/files/{i} gives a file's bytes; DELETE /{id} ends the task; the mini program
 * uploads with POST /{id}/files. Answers are {"errorInfo": ..., "data": ...}; a wrong or missing
 * token, or an expired task, is refused.
 */
package com.renberia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImageService {
    public static final String BASE = System.getProperty("wechat.images.base");
    private static final String PATH = URI.create(BASE).getPath();
    private static HttpServer server;
    /** How long a new task lives, in seconds. */
    public static long lifetime = 600;
    /** The tasks by id: receiver and upload tokens, expiry in seconds and the uploaded files. */
    public static final Map<String, JSONObject> TASKS = new ConcurrentHashMap<>();

    private ImageService() {}

    public static synchronized void start() throws Exception {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(BASE).getPort()), 0);
        server.createContext(PATH, ImageService::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
            String method = exchange.getRequestMethod(), token = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("POST") && path.length == 1) {
                String id = UUID.randomUUID().toString();
                JSONObject task = new JSONObject().put("id", id).put("receiver_token", UUID.randomUUID().toString()).put("upload_token", UUID.randomUUID() + "+/=")
                    .put("expires_at", System.currentTimeMillis() / 1000.0 + lifetime).put("files", new JSONArray());
                TASKS.put(id, task);
                answer(exchange, 200, null, new JSONObject(task, new String[]{"id", "receiver_token", "upload_token", "expires_at"}));
                return;
            }
            JSONObject task = path.length > 1 ? TASKS.get(path[1]) : null;
            if (task == null || task.getDouble("expires_at") * 1000 < System.currentTimeMillis()) { answer(exchange, 404, "任务不存在或已过期", null); return; }
            boolean upload = method.equals("POST") && path.length == 3 && path[2].equals("files");
            if (!("Bearer " + task.getString(upload ? "upload_token" : "receiver_token")).equals(token)) { answer(exchange, 401, "无权访问", null); return; }
            JSONArray files = task.getJSONArray("files");
            if (upload) {
                JSONArray uploaded = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("files");
                for (int i = 0; i < uploaded.length(); i++) files.put(uploaded.get(i));
                task.put("ready", true);
                answer(exchange, 200, null, new JSONObject());
            } else if (method.equals("GET") && path.length == 2) {
                JSONArray listed = new JSONArray();
                for (int i = 0; i < files.length(); i++) listed.put(new JSONObject(files.getJSONObject(i), new String[]{"name", "type"}));
                answer(exchange, 200, null, new JSONObject().put("status", task.optBoolean("ready") ? "ready" : "waiting").put("files", listed));
            } else if (method.equals("GET") && path.length == 4 && path[2].equals("files") && Integer.parseInt(path[3]) < files.length()) {
                JSONObject file = files.getJSONObject(Integer.parseInt(path[3]));
                byte[] data = Base64.getDecoder().decode(file.getString("data"));
                exchange.getResponseHeaders().set("Content-Type", file.getString("type"));
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
            } else if (method.equals("DELETE") && path.length == 2) {
                TASKS.remove(path[1]);
                answer(exchange, 200, null, new JSONObject());
            } else answer(exchange, 404, "无此接口", null);
        } catch (Exception e) {
            try { answer(exchange, 400, String.valueOf(e.getMessage()), null); } catch (Exception ignored) {}
        }
    }

    private static void answer(HttpExchange exchange, int status, String error, JSONObject data) throws Exception {
        byte[] out = new JSONObject().put("errorInfo", error == null ? JSONObject.NULL : new JSONObject().put("msg", error)).put("data", data == null ? JSONObject.NULL : data).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream o = exchange.getResponseBody()) { o.write(out); }
    }
}
