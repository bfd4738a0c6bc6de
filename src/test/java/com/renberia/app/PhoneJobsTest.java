/*
 * Exercises the actions that hand work to the phone under Robolectric: printer discovery over NSD,
 * camera scan, export to a picked file and the WebView file chooser. Native graphics mode makes
 * bitmaps really decode. Phone plays the other side, announcing printers and supplying a photo or
 * a save target. Page.post sends a message without waiting for the reply, and Page.await later
 * collects it. While one request is still open, a second request of the same kind must be refused.
 */
package com.renberia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.renberia.stubs.Page;
import com.renberia.stubs.Phone;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneJobsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static JSONObject ask(Activity activity, String message, Runnable phone) throws Exception {
        return new JSONObject(Page.ask(activity, message, phone));
    }

    @Test
    public void discoversAnnouncedPrintersAndStopsWithTheActivity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Two printers are announced at the test printers' addresses, in that order, and discovery
        // must report them in the same order.
        Phone phone = new Phone(activity).printer("PDF Printer", DirectPrintTest.PDF_PRINTER).printer("Raster Printer", DirectPrintTest.RASTER_PRINTER);
        JSONArray printers = ask(activity, "{\"id\":\"1\",\"action\":\"discoverPrinters\"}", phone).getJSONArray("result");
        assertEquals(2, printers.length());
        assertEquals("PDF Printer", printers.getJSONObject(0).getString("name"));
        // Addresses are compared after Ipp.normalize, because discovery rebuilds each one from the
        // resolved host, port and path.
        assertEquals(DirectPrintTest.PDF_PRINTER, Ipp.normalize(printers.getJSONObject(0).getString("address")));
        assertEquals(DirectPrintTest.RASTER_PRINTER, Ipp.normalize(printers.getJSONObject(1).getString("address")));
        // With a fresh Phone that announces nothing, the search still answers after its wait, with
        // an empty array.
        assertEquals(0, ask(activity, "{\"id\":\"2\",\"action\":\"discoverPrinters\"}", new Phone(activity)).getJSONArray("result").length());
        ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(Context.NSD_SERVICE));
        Page.post(activity, "{\"id\":\"3\",\"action\":\"discoverPrinters\"}", true);
        // Idles the main looper up to 500 times, 10 ms apart, until the posted search has
        // registered its listener.
        for (int i = 0; i < 500 && nsd.getDiscoveryListeners("_ipp._tcp") == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertEquals(1, nsd.getDiscoveryListeners("_ipp._tcp").size());
        // Destroying the activity must stop the open search; the shadow may then report either
        // null or an empty list.
        controller.pause().stop().destroy();
        assertTrue(nsd.getDiscoveryListeners("_ipp._tcp") == null || nsd.getDiscoveryListeners("_ipp._tcp").isEmpty());
    }

    @Test
    public void scanTurnsThePhotoAndAnswersCancelAndASecondScan() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Phone phone = new Phone(activity);
        List<String> first = Page.post(activity, "{\"id\":\"1\",\"action\":\"scan\"}", true);
        // While the first scan waits for the camera, a second scan is refused at once; the empty
        // runnable lets the phone do nothing.
        assertEquals("请先完成拍摄", ask(activity, "{\"id\":\"2\",\"action\":\"scan\"}", () -> {}).getString("error"));
        // With no photo set, the phone cancels the first capture, so that scan answers cancelled.
        assertTrue(Page.await(first, 5000, phone));
        assertTrue(new JSONObject(first.get(0)).getJSONObject("result").getBoolean("cancelled"));
        // A 4000×3000 photo, red left and blue right, taken with the phone turned (EXIF orientation 6).
        BufferedImage image = new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB);
        // The left half is red and the right half is blue.
        for (int y = 0; y < 3000; y++) for (int x = 0; x < 4000; x++) image.setRGB(x, y, x < 2000 ? 0xff0000 : 0x0000ff);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] body = jpeg.toByteArray();
        byte[] exif = {(byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 18, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        phone.photo = folder.newFile("photo.jpg");
        // The segment goes right after the first two bytes of the JPEG, the start-of-image marker,
        // so it is the first segment in the file.
        try (var out = Files.newOutputStream(phone.photo.toPath())) { out.write(body, 0, 2); out.write(exif); out.write(body, 2, body.length - 2); }
        JSONArray pages = ask(activity, "{\"id\":\"3\",\"action\":\"scan\"}", phone).getJSONObject("result").getJSONArray("pages");
        assertEquals(1, pages.length());
        byte[] page = Base64.decode(pages.getString(0), 0);
        Bitmap bitmap = BitmapFactory.decodeByteArray(page, 0, page.length);
        // Turned upright, 4000 × 3000 becomes 3000 × 4000, and the page comes back at half that
        // size, 1500 × 2000.
        assertEquals(1500, bitmap.getWidth());
        assertEquals(2000, bitmap.getHeight());
        // Turning a quarter clockwise moves the red left half to the top, so (750, 500) is red and
        // (750, 1500) is blue. The thresholds leave room for JPEG error.
        assertTrue(Color.red(bitmap.getPixel(750, 500)) > 200 && Color.blue(bitmap.getPixel(750, 500)) < 60);
        assertTrue(Color.blue(bitmap.getPixel(750, 1500)) > 200 && Color.red(bitmap.getPixel(750, 1500)) < 60);
        // Temporary scan- files in the cache must be gone once the scan has answered.
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("scan-")).length);
    }

    @Test
    public void exportWritesThePickedDocument() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Phone phone = new Phone(activity);
        phone.saveTo = folder.newFile("saved.pdf");
        // The data decodes to the bytes checked against the saved file once the export finishes.
        List<String> first = Page.post(activity, "{\"id\":\"1\",\"action\":\"exportFile\",\"name\":\"a.pdf\",\"data\":\"JVBERi0=\"}", true);
        // A second export is refused while the first is waiting for a target.
        assertEquals("请先完成当前导出", ask(activity, "{\"id\":\"2\",\"action\":\"exportFile\",\"data\":\"\"}", () -> {}).getString("error"));
        assertTrue(Page.await(first, 5000, phone));
        assertTrue(new JSONObject(first.get(0)).getJSONObject("result").getBoolean("saved"));
        assertArrayEquals("%PDF-".getBytes(), Files.readAllBytes(phone.saveTo.toPath()));
        // Without a save target the phone cancels, and the export answers cancelled.
        phone.saveTo = null;
        assertTrue(ask(activity, "{\"id\":\"3\",\"action\":\"exportFile\",\"data\":\"\"}", phone).getJSONObject("result").getBoolean("cancelled"));
        // 21,000,000 bytes is over the limit under either reading of 20 MB, so the export is
        // refused before the phone is asked.
        String large = new JSONObject().put("id", "4").put("action", "exportFile").put("data", Base64.encodeToString(new byte[21_000_000], Base64.NO_WRAP)).toString();
        assertEquals("文件超过 20MB", ask(activity, large, phone).getString("error"));
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = Page.web(activity);
        // Minimal chooser parameters; only createIntent matters here, as the activity starts that
        // intent.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"application/pdf"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"); }
        };
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> page = received::add;
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, params);
        // Opening the chooser again while one is pending answers the first callback with null.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, params);
        assertNull(received.get(0));
        Uri picked = Uri.parse("content://com.renberia.share/a.pdf");
        // Delivering the picked URI to the started request completes the second callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(1));
    }
}
