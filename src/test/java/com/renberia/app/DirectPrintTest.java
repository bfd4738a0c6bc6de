/*
 * Drives the page bridge's direct-print actions end to end against two IPP printers: one accepts
 * PDF and the other only PWG raster. Each test builds a PDF with PDFBox, sends it as a bridge
 * message, polls the job until it ends, and compares the file the printer spooled with what was
 * sent. The tests cover the reported capabilities, one job per token, rastering of every page, and
 * the exact error text for requests that the printer or the checks refuse.
 */
package com.renberia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.renberia.stubs.Page;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs against the printers that stubs/printers starts; their addresses come from the environment. */
@RunWith(RobolectricTestRunner.class)
public class DirectPrintTest {
    /**
     * Each value is null when its variable is unset, and the tests then send a null address.
     */
    static final String PDF_PRINTER = System.getenv("PRINTER_PDF"), RASTER_PRINTER = System.getenv("PRINTER_RASTER");

    /** A PDF of the given number of A4 pages, each with a black square in its upper left. */
    static byte[] pdf(int pages) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                // PDF units start at the lower left, so a 150-unit square at y 600 sits near the
                // top; fill uses the default colour, which is black.
                try (PDPageContentStream content = new PDPageContentStream(document, page)) { content.addRect(50, 600, 150, 150); content.fill(); }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Each call makes a new random token, so every built message is a new job; sending the same
     * JSONObject again reuses its token. The data is Base64 with no line breaks.
     */
    static JSONObject print(String printer, byte[] data) throws Exception {
        return new JSONObject().put("id", "p").put("action", "directPrint").put("address", printer).put("token", UUID.randomUUID().toString())
            .put("data", Base64.encodeToString(data, Base64.NO_WRAP)).put("name", "test");
    }

    static JSONObject ask(Activity activity, JSONObject message) throws Exception {
        return new JSONObject(Page.ask(activity, message.toString()));
    }

    /**
     * Polls up to 100 times, 100 ms apart, which is about ten seconds. In IPP job states, 7, 8 and
     * 9 mean canceled, aborted and completed, so any of them ends the wait.
     */
    static JSONObject finished(Activity activity, String printer, int job) throws Exception {
        for (int i = 0; i < 100; i++) {
            JSONObject state = ask(activity, new JSONObject().put("id", "s").put("action", "directStatus").put("address", printer).put("jobId", job)).getJSONObject("result");
            if (state.getInt("state") >= 7) return state;
            Thread.sleep(100);
        }
        throw new AssertionError("job " + job + " did not end");
    }

    static File spooled(String spool, int job) {
        // Matches the prefix job number plus a hyphen, so job 1 never picks up 12-…; .prn files
        // are skipped.
        for (File file : new File(spool).listFiles()) if (file.getName().startsWith(job + "-") && !file.getName().endsWith(".prn")) return file;
        throw new AssertionError("job " + job + " not in " + spool);
    }

    @Test
    public void capabilitiesOfBothPrinters() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        JSONObject pdf = ask(activity, new JSONObject().put("id", "c").put("action", "directCapabilities").put("address", PDF_PRINTER)).getJSONObject("result");
        assertEquals("application/pdf", pdf.getString("format"));
        assertEquals("PDF Printer", pdf.getString("name"));
        // The PDF printer reports monochrome only, while the raster printer also offers color.
        assertEquals("[\"monochrome\"]", pdf.getJSONArray("colorModes").toString());
        JSONObject raster = ask(activity, new JSONObject().put("id", "c").put("action", "directCapabilities").put("address", RASTER_PRINTER)).getJSONObject("result");
        assertEquals("image/pwg-raster", raster.getString("format"));
        assertEquals("[\"monochrome\",\"color\"]", raster.getJSONArray("colorModes").toString());
    }

    @Test
    public void sendsThePdfItselfOnceForEachToken() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        byte[] document = pdf(1);
        JSONObject message = print(PDF_PRINTER, document);
        JSONObject result = ask(activity, message).getJSONObject("result");
        int job = result.getInt("jobId");
        assertTrue(job > 0);
        // The PDF printer receives the PDF unchanged, so the spooled file must equal the sent
        // bytes exactly.
        assertEquals(9, finished(activity, PDF_PRINTER, job).getInt("state"));
        assertArrayEquals(document, Files.readAllBytes(spooled(System.getenv("PRINTER_PDF_SPOOL"), job).toPath()));
        // Resending the same message with the same token must return the first reply again, and no
        // file may appear for the next job number.
        assertEquals(result.toString(), ask(activity, message).getJSONObject("result").toString());
        assertEquals(0, new File(System.getenv("PRINTER_PDF_SPOOL")).list((dir, name) -> name.startsWith((job + 1) + "-")).length);
    }

    @Test
    public void rastersEachPageForARasterPrinter() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // Two pages on A5 with no colour mode given, so the raster printer is sent gray pages.
        int job = ask(activity, print(RASTER_PRINTER, pdf(2)).put("media", "iso_a5_148x210mm")).getJSONObject("result").getInt("jobId");
        assertEquals(9, finished(activity, RASTER_PRINTER, job).getInt("state"));
        List<byte[]> pixels = new ArrayList<>();
        List<ByteBuffer> pages = PrintFormatsTest.read(Files.readAllBytes(spooled(System.getenv("PRINTER_RASTER_SPOOL"), job).toPath()), pixels);
        assertEquals(2, pages.size());
        for (ByteBuffer header : pages) {
            assertEquals(300, header.getInt(276));
            // 148 mm at 300 dpi is 148 × 300 / 25.4 ≈ 1748.03, so 1748 pixels; 210 mm gives 2480.
            // Colour space 18 is sgray.
            assertEquals(Math.round(148 * 300 / 25.4), header.getInt(372));
            assertEquals(Math.round(210 * 300 / 25.4), header.getInt(376));
            assertEquals(18, header.getInt(400));
        }
        // The square is drawn black, the rest of the page white.
        assertTrue(new String(pixels.get(1), StandardCharsets.ISO_8859_1).contains("\0\0\0\0"));
        // Checking the second page shows that every page is rastered, not only the first.
        assertTrue(new String(pixels.get(1), StandardCharsets.ISO_8859_1).contains("\u00ff\u00ff\u00ff\u00ff"));
    }

    @Test
    public void refusesWhatThePrinterOrTheRulesDoNotAllow() throws Exception {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        byte[] document = pdf(1);
        // Each case pairs a request with its exact error text. A loopback address is refused,
        // copies are refused both above 20 and when not a whole number, and the rejected duplex,
        // media and colour are each unsupported by the printer named in that case.
        Object[][] cases = {
            {print(PDF_PRINTER, document).put("token", "bad token"), "无效任务标识"},
            {print("ipp://127.0.0.1:8631/ipp/print", document), "仅允许局域网打印机地址"},
            {print(PDF_PRINTER, document).put("copies", 21), "份数必须为 1–20"},
            {print(PDF_PRINTER, document).put("copies", 2.5), "份数必须为 1–20"},
            {print(RASTER_PRINTER, document).put("sides", "two-sided-long-edge"), "打印机不支持该双面设置"},
            {print(PDF_PRINTER, document).put("media", "iso_a3_297x420mm"), "打印机不支持该纸张尺寸"},
            {print(PDF_PRINTER, document).put("colorMode", "color"), "打印机不支持彩色"},
            {print(PDF_PRINTER, "not a pdf".getBytes()), "无效 PDF"},
        };
        for (Object[] c : cases) assertEquals(c[1], ask(activity, (JSONObject) c[0]).getString("error"));
    }
}
