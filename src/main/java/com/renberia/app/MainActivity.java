/*
 * Hosts a single-page app from bundled assets in a WebView and serves it as a native bridge for
 * camera capture, system and direct printing, printer discovery, file export, shared imports and
 * image handoff. Page messages arrive through a web message listener and run one at a time on one
 * background worker, and each reply carries the request's id back to the page. Work that needs the
 * UI thread is posted with runOnUiThread, and activity results come back through onActivityResult,
 * which routes them by request code. Camera capture and the file chooser each keep one pending
 * callback in fields until their result arrives.
 */
package com.renberia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView web;
    /**
     * The file chooser callback still waiting for a result; it is set in onShowFileChooser and
     * cleared once answered in onActivityResult.
     */
    private ValueCallback<Uri[]> fileCallback;
    private SharedImports sharedImports;
    private DirectPrint directPrint;
    private FileExport fileExport;
    private WechatImages wechatImages;
    /**
     * Print jobs started by the print action, keyed by the job id string sent back to the page; it
     * is only read or written inside runOnUiThread blocks.
     */
    private final Map<String, PrintJob> appPrintJobs = new HashMap<>();
    private PrinterDiscovery discovery;
    /**
     * While cameraReply is non-null a capture is in progress; cameraAnswer and cameraFile belong
     * to that same capture and are all cleared together in cameraDone.
     */
    private JavaScriptReplyProxy cameraReply;
    private JSONObject cameraAnswer;
    private File cameraFile;
    /**
     * A single thread, so bridge messages and shared-intent handling run strictly in arrival order
     * and never in parallel.
     */
    private final ExecutorService bridgeWorker = Executors.newSingleThreadExecutor();

    /**
     * Sends the one reply for the current capture, with either an error or a result, and then
     * resets the capture state in finally, even if posting fails. The temp photo is deleted here,
     * so this must run only after the image has been decoded.
     */
    private void cameraDone(JSONObject result, String error) {
        try {
            if (cameraReply != null) {
                if (error != null) {
                    cameraAnswer.put("error", error);
                } else {
                    cameraAnswer.put("result", result);
                }
                cameraReply.postMessage(cameraAnswer.toString());
            }
        } catch (Exception ignored) {} finally {
            cameraReply = null;
            cameraAnswer = null;
            if (cameraFile != null) {
                cameraFile.delete();
            }
            cameraFile = null;
        }
    }

    /**
     * Runs on the UI thread. A second scan request while one is pending gets an immediate error
     * reply and leaves the first capture untouched.
     */
    private void openCamera(JavaScriptReplyProxy reply, JSONObject answer) {
        if (cameraReply != null) {
            try {
                answer.put("error", "请先完成拍摄");
                reply.postMessage(answer.toString());
            } catch (Exception ignored) {}
            return;
        }
        cameraReply = reply;
        cameraAnswer = answer;
        try {
            // The camera app writes the full-size photo into this empty temp file in the cache
            // directory.
            cameraFile = File.createTempFile("scan-", ".jpg", getCacheDir());
            // FileProvider.getUriForFile throws if no provider with this authority covers the
            // cache directory; that exception ends in the catch below, which reports the error and
            // deletes the file.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The read and write grant flags only reach URIs in the intent's data or ClipData, so
            // the output URI is added as ClipData to let the camera app write to it.
            intent.setClipData(ClipData.newRawUri("scan", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Request code 101 routes the result to the camera branch of onActivityResult.
            startActivityForResult(intent, 101);
        } catch (Exception error) {
            cameraDone(null, "无法打开摄像头：" + error.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        sharedImports = new SharedImports(this);
        directPrint = new DirectPrint(this);
        fileExport = new FileExport(this);
        wechatImages = new WechatImages(this);
        discovery = new PrinterDiscovery(this);
        // Lets desktop DevTools inspect the WebView only when the app is built as debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        web = new WebView(this);
        setContentView(web);
        // The loader serves files from the APK's assets folder under the loader's default https
        // domain at the /assets/ path, the same URL loaded at the end of onCreate.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();

        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // File URLs are refused. Content URIs stay allowed, so content URIs such as those from the
        // file chooser can be read.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(true);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new WebViewClient() {
            // Only bundled assets are served; every other request is answered with 403.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse response = loader.shouldInterceptRequest(request.getUrl());
                return response != null ? response : new WebResourceResponse(
                    "text/plain", "UTF-8", 403, "Forbidden",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so the main frame can never leave the
                // bundled asset pages.
                return !request.getUrl().toString().startsWith(
                    "https://appassets.androidplatform.net/assets/");
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // A chooser that is still open is answered with null first, so the earlier request
                // ends before the new callback replaces it.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = callback;
                try {
                    // Request code 100 is matched in onActivityResult; if no app can handle the
                    // intent, the callback is answered with null at once.
                    startActivityForResult(params.createIntent(), 100);
                } catch (Exception error) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }
                // Returning true tells the WebView that this method now owns the callback.
                return true;
            }
        });

        // Without WEB_MESSAGE_LISTENER support no bridge is installed and the page gets no native
        // actions.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                web, "AndroidApp",
                Collections.singleton("https://appassets.androidplatform.net"),
                (view, message, origin, mainFrame, reply) -> {
                    // Messages from iframes are ignored, even from the allowed origin.
                    if (!mainFrame) return;
                    bridgeWorker.execute(() -> {
                        JSONObject answer = new JSONObject();
                        try {
                            JSONObject packet = new JSONObject(message.getData());
                            // The id is copied first so every reply, success or error, can be
                            // matched by the page; if id or action is missing, getString throws
                            // and the outer catch posts an error, whose answer then has no id.
                            answer.put("id", packet.getString("id"));
                            if (packet.getString("action").equals("wechatImagesStart")) {
                                // These calls receive the reply proxy and answer object instead of
                                // a result; this branch posts nothing itself.
                                wechatImages.start(reply, answer);
                            } else if (packet.getString("action").equals("wechatImagesPending")) {
                                answer.put("result", wechatImages.pending());
                                runOnUiThread(() -> reply.postMessage(answer.toString()));
                            } else if (packet.getString("action").equals("wechatImagesAck")) {
                                answer.put("result", wechatImages.acknowledge());
                                runOnUiThread(() -> reply.postMessage(answer.toString()));
                            } else if (packet.getString("action").equals("importsPending")) {
                                answer.put("result", sharedImports.pending());
                                runOnUiThread(() -> reply.postMessage(answer.toString()));
                            } else if (packet.getString("action").equals("importsAck")) {
                                sharedImports.acknowledge(packet.getJSONArray("ids"));
                                answer.put("result", new JSONObject().put("saved", true));
                                runOnUiThread(() -> reply.postMessage(answer.toString()));
                            } else if (packet.getString("action").startsWith("direct")) {
                                JSONObject result;
                                switch (packet.getString("action")) {
                                    case "directCapabilities":
                                        result = directPrint.capabilities(packet.getString("address"));
                                        break;
                                    case "directPrint":
                                        result = directPrint.print(packet);
                                        break;
                                    case "directStatus":
                                        result = directPrint.status(packet.getString("address"), packet.getInt("jobId"));
                                        break;
                                    default:
                                        throw new Exception("不支持的直打操作");
                                }
                                answer.put("result", result);
                                runOnUiThread(() -> reply.postMessage(answer.toString()));
                            } else if (packet.getString("action").equals("printStatus")) {
                                // Print jobs are read on the UI thread, the same thread that
                                // stores them. An id that was never stored answers unknown: true
                                // instead of an error.
                                runOnUiThread(() -> {
                                    try {
                                        PrintJob job = appPrintJobs.get(packet.optString("jobId"));
                                        JSONObject result = new JSONObject();
                                        if (job == null) result.put("unknown", true);
                                        else result.put("state", job.getInfo().getState());
                                        answer.put("result", result);
                                        reply.postMessage(answer.toString());
                                    } catch (Exception error) {
                                        try {
                                            answer.put("error", "无法查询任务状态");
                                            reply.postMessage(answer.toString());
                                        } catch (Exception ignored) {}
                                    }
                                });
                            } else if (packet.getString("action").equals("discoverPrinters")) {
                                // Discovery starts on the UI thread, and the callback posts the
                                // printer list whenever discovery hands it over.
                                runOnUiThread(() -> discovery.start(printers -> {
                                    try {
                                        answer.put("result", printers);
                                        reply.postMessage(answer.toString());
                                    } catch (Exception ignored) {}
                                }));
                            } else if (packet.getString("action").equals("printSettings")) {
                                runOnUiThread(() -> {
                                    try {
                                        startActivity(new Intent("android.settings.ACTION_PRINT_SETTINGS"));
                                        answer.put("result", new JSONObject().put("opened", true));
                                        reply.postMessage(answer.toString());
                                    } catch (Exception error) {
                                        try {
                                            answer.put("error", "无法打开系统打印设置");
                                            reply.postMessage(answer.toString());
                                        } catch (Exception ignored) {}
                                    }
                                });
                            } else if (packet.getString("action").equals("exportFile")) {
                                // Like wechatImagesStart, the export gets the reply and answer and
                                // posts nothing here; its activity result arrives under request
                                // code 102.
                                fileExport.open(packet, reply, answer);
                            } else if (packet.getString("action").equals("openWechat")) {
                                runOnUiThread(() -> {
                                    try {
                                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                                        if (intent == null) throw new Exception("手机未安装微信");
                                        startActivity(intent);
                                        answer.put("result", new JSONObject().put("opened", true));
                                        reply.postMessage(answer.toString());
                                    } catch (Exception error) {
                                        try {
                                            answer.put("error", error.getMessage());
                                            reply.postMessage(answer.toString());
                                        } catch (Exception ignored) {}
                                    }
                                });
                            } else if (packet.getString("action").equals("scan")) {
                                // Camera state is only touched on the UI thread, so the scan
                                // request hops there before openCamera.
                                runOnUiThread(() -> openCamera(reply, answer));
                            } else if (packet.getString("action").equals("print")) {
                                String encoded = packet.getString("data");
                                // Length is checked before decoding so an oversized string is
                                // never decoded. Base64 of 20 MiB (20,971,520 bytes) is about
                                // 27,962,027 characters, just under 28,000,000.
                                if (encoded.length() > 28_000_000) throw new Exception("文件超过 20MB");
                                byte[] pdf = Base64.decode(encoded, Base64.DEFAULT);
                                // After decoding, the exact size limit applies, and the first five
                                // bytes must be the ASCII PDF header; the length check comes first
                                // so reading five bytes cannot run past a shorter array.
                                if (pdf.length > 20 * 1024 * 1024 || pdf.length < 5 ||
                                    !new String(pdf, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")) {
                                    throw new Exception("无效 PDF");
                                }
                                String title = packet.optString("name", "文档打印");
                                runOnUiThread(() -> {
                                    try {
                                        PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
                                        // The job exists only after manager.print returns, but the
                                        // finished callback is built before that, so a one-element
                                        // array carries the job into the lambda.
                                        PrintJob[] jobs = new PrintJob[1];
                                        Runnable finished = () -> {
                                            try {
                                                // Presumably PdfAdapter runs finished when the print
                                                // flow ends; if no job was stored, the answer
                                                // reports it as cancelled with an empty jobId.
                                                int jobState = jobs[0] == null ? PrintJobInfo.STATE_CANCELED : jobs[0].getInfo().getState();
                                                // submitted counts queued, started, blocked and
                                                // completed states alike. For example, a job still
                                                // queued answers submitted true, cancelled false,
                                                // failed false.
                                                answer.put("result", new JSONObject()
                                                    .put("submitted", jobState == PrintJobInfo.STATE_QUEUED ||
                                                        jobState == PrintJobInfo.STATE_STARTED ||
                                                        jobState == PrintJobInfo.STATE_BLOCKED ||
                                                        jobState == PrintJobInfo.STATE_COMPLETED)
                                                    .put("cancelled", jobState == PrintJobInfo.STATE_CANCELED)
                                                    .put("failed", jobState == PrintJobInfo.STATE_FAILED)
                                                    .put("state", jobState)
                                                    .put("jobId", jobs[0] == null ? "" : jobs[0].getId().toString()));
                                                reply.postMessage(answer.toString());
                                            } catch (Exception ignored) {}
                                        };
                                        jobs[0] = manager.print(title,
                                            new PdfAdapter(this, pdf, title, finished),
                                            new PrintAttributes.Builder()
                                                .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                                        // The job is stored under its id, and printStatus later
                                        // looks it up by that same id string.
                                        appPrintJobs.put(jobs[0].getId().toString(), jobs[0]);
                                    } catch (Exception error) {
                                        try {
                                            answer.put("error", error.getMessage());
                                            reply.postMessage(answer.toString());
                                        } catch (Exception ignored) {}
                                    }
                                });
                            } else {
                                // Any action not matched above ends here and is answered with this
                                // error.
                                throw new Exception("请在系统打印界面选择打印机");
                            }
                        } catch (Exception error) {
                            // The error message is set off the UI thread, but posting is always
                            // moved to the UI thread, as with the other replies.
                            try {
                                answer.put("error", error.getMessage());
                                runOnUiThread(() -> reply.postMessage(answer.toString()));
                            } catch (Exception ignored) {}
                        }
                    });
                });
        }

        // A saved state means the activity is being recreated, and the launch intent was already
        // imported then, so it is only read on a fresh start.
        if (state == null) {
            receiveSharedIntent(getIntent());
        }
        web.loadUrl("https://appassets.androidplatform.net/assets/index.html");
    }

    private void receiveSharedIntent(Intent intent) {
        // The intent is handled on the bridge worker, in order with bridge messages. The page is
        // told about the import only after receive has returned.
        bridgeWorker.execute(() -> {
            sharedImports.receive(intent);
            runOnUiThread(() -> {
                if (web != null) {
                    web.evaluateJavascript(
                        "window.dispatchEvent(new Event('oneloop-shared-import'))", null);
                }
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the activity comes to the front, the page gets the same import event, so it
        // can look again for pending imports.
        if (web != null) {
            web.evaluateJavascript(
                "window.dispatchEvent(new Event('oneloop-shared-import'))", null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest share, not the launch intent.
        setIntent(intent);
        receiveSharedIntent(intent);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request codes: 102 goes to file export, 101 is the camera and 100 is the file chooser;
        // any other code is dropped.
        if (request == 102) {
            fileExport.finish(result, data);
            return;
        }
        if (request == 101) {
            // A cancelled or failed capture still answers the page, with cancelled: true, and
            // cameraDone deletes the empty temp file.
            if (result != RESULT_OK) {
                try { cameraDone(new JSONObject().put("cancelled", true), null); }
                catch (Exception ignored) {}
                return;
            }
            // Decoding runs off the UI thread. cameraFile stays set until cameraDone runs on the
            // UI thread after the work ends.
            bridgeWorker.execute(() -> {
                try {
                    // The first pass reads only the dimensions, and no pixels are loaded.
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(cameraFile.getPath(), bounds);
                    // Downsample until the longer side is at most 2400 pixels.
                    int sample = 1;
                    while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 2400) sample *= 2;
                    // For a 4000 by 3000 photo, sample goes 1 to 2, since 4000 / 2 = 2000 is not
                    // above 2400, so the bitmap decodes at 2000 by 1500. The doubling keeps sample
                    // a power of two.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sample;
                    Bitmap bitmap = BitmapFactory.decodeFile(cameraFile.getPath(), options);
                    // decodeFile returns null when the file holds no decodable image, such as when
                    // the camera wrote nothing.
                    if (bitmap == null) throw new Exception("拍摄图片无效");
                    try {
                        ExifInterface exif = new ExifInterface(cameraFile.getPath());
                        // Only the three rotations are applied. Any other value, including the
                        // mirrored orientations, leaves the image as decoded.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        Matrix matrix = new Matrix();
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
                        // With an identity matrix createBitmap may hand back the same bitmap,
                        // which is why the recycle below compares before freeing.
                        Bitmap rotated = Bitmap.createBitmap(
                            bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        try {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            // The photo is sent back as one JPEG at quality 90, Base64-encoded
                            // with no line breaks, as the only entry in the pages array.
                            rotated.compress(Bitmap.CompressFormat.JPEG, 90, output);
                            final JSONObject out = new JSONObject().put("pages", new JSONArray()
                                .put(Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)));
                            runOnUiThread(() -> cameraDone(out, null));
                        } finally {
                            // Both bitmaps are freed right after encoding, whether or not it
                            // succeeded, and the source is freed by the outer finally.
                            if (rotated != bitmap) rotated.recycle();
                        }
                    } finally {
                        bitmap.recycle();
                    }
                } catch (Exception error) {
                    runOnUiThread(() -> cameraDone(null, "无法处理图片：" + error.getMessage()));
                }
            });
            return;
        }
        // A result without a waiting chooser callback is ignored.
        if (request != 100 || fileCallback == null) return;
        // parseResult turns the result into an array of URIs, or null when the user cancelled.
        fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
        fileCallback = null;
    }

    // Lets the page close its open dialog or return to the home tab before leaving the activity.
    @Override
    public void onBackPressed() {
        web.evaluateJavascript(
            "(()=>{const close=document.querySelector('dialog[open] [data-action=flow-back]')||" +
            "document.querySelector('dialog[open] [data-action=close]')||" +
            "document.querySelector('[data-action=profile-back]')||" +
            "document.querySelector('[data-action=settings-back]')||" +
            "document.querySelector('[data-action=main-back]');if(close){close.click();return true;}" +
            "if(typeof tab!=='undefined'&&tab!=='home'){tab='home';render();return true;}return false;})()",
            value -> {
                // evaluateJavascript passes the script's value as JSON, so a true return arrives
                // as the string "true". Any other value, such as false or null, falls back to the
                // default back action, which leaves the activity.
                if (!"true".equals(value)) MainActivity.super.onBackPressed();
            });
    }

    @Override
    protected void onDestroy() {
        // The pending chooser is answered with null so the page does not keep waiting on a
        // destroyed activity.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        discovery.destroy();
        // shutdownNow drops queued bridge work and interrupts the running task before the WebView
        // is destroyed.
        bridgeWorker.shutdownNow();
        web.destroy();
        super.onDestroy();
    }
}
