/*
 * Stand-in for Android's PDF renderer (pdfium does not run under Robolectric): Apache PDFBox opens
 * the document and draws each page into the Bitmap through the given Matrix.
 */
package com.renberia.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private PDDocument document;
    private PDFRenderer pages;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
        pages = new PDFRenderer(document);
    }

    @Implementation protected int getPageCount() { return document.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The platform renderer throws IllegalStateException when a page is already open, but this
        // stub opens any number of pages at once.
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{real, index});
    }

    @Implementation protected void close() throws IOException { document.close(); }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer owner, int index) { renderer = Shadow.extract(owner); this.index = index; }

        private PDRectangle box() { return renderer.document.getPage(index).getCropBox(); }
        @Implementation protected int getWidth() { return Math.round(box().getWidth()); }
        @Implementation protected int getHeight() { return Math.round(box().getHeight()); }
        @Implementation protected void close() {}

        /**
         * The clip and render mode are ignored here, while the platform limits drawing to the clip
         * rectangle and rejects modes other than display or print.
         */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix matrix, int mode) throws IOException {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            float[] m = new float[9];
            matrix.getValues(m);
            Graphics2D g = image.createGraphics();
            g.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
            renderer.pages.renderPageToGraphics(index, g);
            g.dispose();
            image.getRGB(0, 0, w, h, pixels, 0, w);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        }
    }
}
