/*
 * Encodes pages as a PWG raster stream. Call start once, then call page for each page in order;
 * each call writes a header and then pulls rows from Rows one line at a time. Two row buffers are
 * swapped, so only two lines are held in memory at once. Equal consecutive lines are sent as a
 * single copy, and each copy is compressed into pixel runs and literals.
 */
package com.renberia.app;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes PWG raster (PWG 5102.4): the sync word once, then for each page a 1796-byte header and its
 * rows, each row as a line-repeat count and pixel runs.
 */
final class PwgRaster {
    /** Fills row with the pixels of line y; lines are asked for in order, each once. */
    interface Rows { void fill(int y, byte[] row); }
    private PwgRaster() {}
    static void start(OutputStream out) throws IOException { out.write("RaS2".getBytes(StandardCharsets.US_ASCII)); }

    /**
     * The header is big-endian: resolution at 276, page size in points at 352, width and height at
     * 372, bits a colour, bits a pixel and bytes a line at 384, colour space at 400 (18 sgray, 19
     * srgb), colours at 420, total page count at 452 and the media name at 1732.
     */
    static void page(OutputStream out,int w,int h,int dpi,int pages,String media,boolean srgb,Rows rows) throws IOException {
        // For A4 at 300 dpi, a width of 2480 gives round(2480 × 72 / 300) = 595 points. The media
        // name is cut to 63 bytes, so the 64-byte field that ends the header keeps a trailing
        // zero.
        int bpp=srgb?3:1; ByteBuffer head=ByteBuffer.allocate(1796); head.put("PwgRaster".getBytes(StandardCharsets.US_ASCII)); head.putInt(276,dpi).putInt(280,dpi).putInt(352,(int)Math.round(w*72.0/dpi)).putInt(356,(int)Math.round(h*72.0/dpi)).putInt(372,w).putInt(376,h).putInt(384,8).putInt(388,bpp*8).putInt(392,w*bpp).putInt(400,srgb?19:18).putInt(420,bpp).putInt(452,pages); byte[] name=media.getBytes(StandardCharsets.US_ASCII); head.position(1732); head.put(name,0,Math.min(name.length,63)); out.write(head.array());
        // Up to 256 equal lines share one copy, written after a count of the repeats.
        byte[] row=new byte[w*bpp], next=new byte[w*bpp]; if (h>0) rows.fill(0,row);
        // The line that breaks a group has already been read into next and becomes row after the
        // swap, so each line is filled exactly once. For example, 300 equal lines go out as counts
        // 255 and 43.
        for (int y=0;y<h;) { int n=1; while (y+n<h) { rows.fill(y+n,next); if (n<256 && Arrays.equals(row,next)) n++; else break; } out.write(n-1); encode(out,row,bpp); y+=n; byte[] t=row; row=next; next=t; }
    }

    /** A byte 0–127 repeats the next pixel that many times plus one; 129–255 takes 257 minus it literal pixels. */
    private static void encode(OutputStream out,byte[] row,int bpp) throws IOException {
        int count=row.length/bpp;
        for (int i=0;i<count;) {
            int run=1; while (i+run<count && run<128 && same(row,i,i+run,bpp)) run++;
            if (run>1) { out.write(run-1); out.write(row,i*bpp,bpp); i+=run; continue; }
            // A literal stops just before two equal pixels so that they can start a run. A single
            // lone pixel is written as a run of one (control 0), because 257 − 1 does not fit in a
            // byte.
            int literal=1; while (i+literal<count && literal<128 && !(i+literal+1<count && same(row,i+literal,i+literal+1,bpp))) literal++;
            out.write(literal==1?0:257-literal); out.write(row,i*bpp,literal*bpp); i+=literal;
        }
    }
    private static boolean same(byte[] row,int a,int b,int bpp) { for (int k=0;k<bpp;k++) if (row[a*bpp+k]!=row[b*bpp+k]) return false; return true; }
}
