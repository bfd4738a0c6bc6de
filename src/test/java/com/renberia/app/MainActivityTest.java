/*
 * Checks MainActivity's WebView shell under Robolectric. It covers loading and serving only the
 * bundled page from the app-assets origin while blocking everything else, bridge replies to
 * unknown, id-less and subframe messages, and queuing, acknowledging and refusing shared files. It
 * also covers the print-settings action and back handling that the page can take over. Page sends
 * bridge messages and reads the WebView, and SharingApp builds share intents.
 */
package com.renberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renberia.stubs.Page;
import com.renberia.stubs.SharingApp;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a WebResourceRequest through a dynamic proxy that answers only getUrl; every other
     * method returns null. If code under test calls a method with a primitive return, such as
     * isForMainFrame, the unboxing of that null throws NullPointerException.
     */
    static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void servesOnlyTheBundledPage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = Page.web(activity);
        // The page is loaded from the app-assets origin, not from a file URL.
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/assets/index.html"));
        assertEquals(200, page.getStatusCode());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("AndroidApp.postMessage"));
        // Another origin gets a 403 response rather than null, so the WebView never fetches it
        // itself.
        assertEquals(403, client.shouldInterceptRequest(web, request("https://example.com/")).getStatusCode());
        // Returning true cancels navigation away from the bundled page, while a fragment on the
        // same page is still allowed.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/assets/index.html#x")));
    }

    @Test
    public void bridgeAnswersUnknownActionsMissingIdsAndNotSubframes() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // An unknown action is answered with this fixed error text under its id.
        assertEquals("请在系统打印界面选择打印机", new JSONObject(Page.ask(activity, "{\"id\":\"7\",\"action\":\"nothing\"}")).getString("error"));
        // A message without an id is still answered with an error, but the reply carries no id.
        JSONObject noId = new JSONObject(Page.ask(activity, "{\"action\":\"importsPending\"}"));
        assertFalse(noId.has("id"));
        assertTrue(noId.has("error"));
        // Posted with false as the last argument, which the test name ties to a subframe, the
        // message must get no reply within 500 ms.
        assertFalse(Page.await(Page.post(activity, "{\"id\":\"8\",\"action\":\"importsPending\"}", false), 500, () -> {}));
    }

    @Test
    public void importsSharedFilesAndReportsUnsupportedOnes() throws Exception {
        // The files begin with a PDF header, a PNG signature and plain text; only the first two
        // are shared at launch.
        File pdf = folder.newFile("report.pdf"), png = folder.newFile("photo.png"), text = folder.newFile("notes.txt");
        Files.write(pdf.toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII));
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        Files.write(text.toPath(), "text".getBytes(StandardCharsets.US_ASCII));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, SharingApp.share(pdf, png)).setup();
        MainActivity activity = controller.get();
        JSONArray files = new JSONObject(Page.ask(activity, "{\"id\":\"1\",\"action\":\"importsPending\"}")).getJSONObject("result").getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("report.pdf", files.getJSONObject(0).getString("name"));
        assertEquals("application/pdf", files.getJSONObject(0).getString("type"));
        assertEquals("%PDF-1.4 report", new String(Base64.decode(files.getJSONObject(0).getString("data"), 0), StandardCharsets.US_ASCII));
        assertEquals("photo.png", files.getJSONObject(1).getString("name"));
        // After queuing the files, the activity notifies the page with this event so it can ask
        // for them.
        assertEquals("window.dispatchEvent(new Event('oneloop-shared-import'))", shadowOf(Page.web(activity)).getLastEvaluatedJavascript());
        JSONArray ids = new JSONArray().put(files.getJSONObject(0).getString("id")).put(files.getJSONObject(1).getString("id"));
        // Acknowledging both ids clears them; the next share carries only the text file. The empty
        // list then shows the acknowledged files are gone, and the error shows the text file was
        // refused.
        Page.ask(activity, new JSONObject().put("id", "2").put("action", "importsAck").put("ids", ids).toString());
        controller.newIntent(SharingApp.share(text));
        JSONObject after = new JSONObject(Page.ask(activity, "{\"id\":\"3\",\"action\":\"importsPending\"}")).getJSONObject("result");
        assertEquals(0, after.getJSONArray("files").length());
        assertEquals("导入失败：暂不支持此文件格式", after.getString("error"));
    }

    @Test
    public void opensSystemPrintSettings() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        JSONObject reply = new JSONObject(Page.ask(activity, "{\"id\":\"1\",\"action\":\"printSettings\"}"));
        assertTrue(reply.getJSONObject("result").getBoolean("opened"));
        // The action is answered as opened and starts the system print settings screen.
        assertEquals("android.settings.ACTION_PRINT_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backLeavesOnlyWhenThePageDoesNotHandleIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onBackPressed();
        // Back first asks the page through JavaScript: an answer of true means the page handled it
        // and the activity stays.
        shadowOf(Page.web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // An answer of false lets the activity finish.
        shadowOf(Page.web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
