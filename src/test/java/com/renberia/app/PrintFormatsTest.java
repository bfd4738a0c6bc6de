/*
 * Tests media-name parsing and the PWG raster writer, and provides read, a decoder that
 * DirectPrintTest also uses to check a spooled raster job. read undoes PwgRaster's encoding: after
 * the sync word it takes each 1796-byte header and sizes the page from its bits per pixel, bytes
 * per line and height. It then expands each line's repeat count and its runs and literals.
 */
package com.renberia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PrintFormatsTest {
    /** Reads a PWG raster stream back: returns each page's header and adds its decoded pixels to pixels. */
    static List<ByteBuffer> read(byte[] stream, List<byte[]> pixels) {
        assertEquals("RaS2", new String(stream, 0, 4, StandardCharsets.US_ASCII));
        List<ByteBuffer> headers = new ArrayList<>();
        // Pages follow one another until the stream ends; a truncated stream throws an index error
        // rather than failing an assertion.
        for (int at = 4; at < stream.length; ) {
            ByteBuffer header = ByteBuffer.wrap(Arrays.copyOfRange(stream, at, at + 1796));
            headers.add(header);
            at += 1796;
            int bpp = header.getInt(388) / 8, line = header.getInt(392), height = header.getInt(376);
            byte[] page = new byte[line * height];
            for (int y = 0; y < height; ) {
                // The byte before each line is the number of extra copies of that line, so 0 means
                // the line appears once.
                int copies = (stream[at++] & 255) + 1;
                for (int x = 0; x < line; ) {
                    int control = stream[at++] & 255;
                    // A control below 128 repeats the next pixel control + 1 times; otherwise 257
                    // − control literal pixels follow.
                    if (control < 128) { for (int k = 0; k <= control; k++, x += bpp) System.arraycopy(stream, at, page, y * line + x, bpp); at += bpp; }
                    else { int n = (257 - control) * bpp; System.arraycopy(stream, at, page, y * line + x, n); at += n; x += n; }
                }
                // Copies the decoded line into the following lines, which are skipped by the
                // count.
                for (int k = 1; k < copies; k++) System.arraycopy(page, y * line, page, (y + k) * line, line);
                y += copies;
            }
            pixels.add(page);
        }
        return headers;
    }

    @Test
    public void readsMediaSizesInMillimetresAndInches() {
        assertArrayEquals(new double[]{210, 297}, PrintMedia.size("iso_a4_210x297mm"), 1e-9);
        assertArrayEquals(new double[]{215.9, 279.4}, PrintMedia.size("na_letter_8.5x11in"), 1e-9);
        // A name without a size part does not match and gives null.
        assertNull(PrintMedia.size("letter"));
    }

    @Test
    public void writesHeaderAndEncodedRows() throws Exception {
        // 300 identical rows pass the 256-row repeat limit; the last row mixes runs and literals.
        byte[][] rows = new byte[301][];
        for (int y = 0; y < 300; y++) rows[y] = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
        // These three pixels all differ, so encode writes them as a single literal of three:
        // control 254 followed by nine bytes.
        rows[300] = new byte[]{9, 9, 9, 1, 2, 3, 4, 4, 4};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PwgRaster.start(out);
        // Three RGB pixels per line at 300 dpi; the callback copies the prepared row for each line
        // it is asked for.
        PwgRaster.page(out, 3, 301, 300, 1, "iso_a4_210x297mm", true, (y, row) -> System.arraycopy(rows[y], 0, row, 0, 9));
        List<byte[]> pixels = new ArrayList<>();
        ByteBuffer header = read(out.toByteArray(), pixels).get(0);
        assertEquals("PwgRaster", new String(header.array(), 0, 9, StandardCharsets.US_ASCII));
        assertEquals(300, header.getInt(280));
        // 301 lines at 300 dpi give round(301 × 72 / 300) = round(72.24) = 72 points.
        assertEquals(72, header.getInt(356));
        assertEquals(3, header.getInt(372));
        assertEquals(8, header.getInt(384));
        assertEquals(24, header.getInt(388));
        assertEquals(9, header.getInt(392));
        assertEquals(19, header.getInt(400));
        assertEquals(3, header.getInt(420));
        assertEquals(1, header.getInt(452));
        assertEquals("iso_a4_210x297mm", new String(header.array(), 1732, 16, StandardCharsets.US_ASCII));
        // Every line, including those inside the repeat groups, must decode back to the row it
        // came from.
        for (int y = 0; y < 301; y++) assertArrayEquals(rows[y], Arrays.copyOfRange(pixels.get(0), y * 9, y * 9 + 9));
    }
}
