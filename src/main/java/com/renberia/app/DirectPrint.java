/*
 * Checks what an IPP printer can accept and sends PDF jobs to it, either as the PDF itself or
 * turned into PWG raster pages when the printer takes no PDF. capabilities and print both read the
 * printer's attributes through Ipp.capabilities, and print checks every requested option against
 * that list before it sends anything. print first sends Validate-Job and then Print-Job. A
 * SharedPreferences store keyed by the caller's token records each job, so a retried request gets
 * the stored result back instead of printing twice. status polls one job by its id.
 */
package com.renberia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DirectPrint {
    private final Context context;
    DirectPrint(Context c) { context = c; }

    /**
     * Turns every listed value of one attribute into a JSON array, or an empty array when the
     * printer did not report that attribute.
     */
    private JSONArray values(Ipp.Response r, String name) { return new JSONArray(r.attrs.getOrDefault(name, Collections.emptyList())); }

    /**
     * The name comes from printer-dns-sd-name, or from printer-info when that is empty. PDF is
     * preferred over raster, and raster counts only if sgray_8 or srgb_8 is offered.
     */
    JSONObject capabilities(String input) throws Exception {
        String uri = Ipp.normalize(input); Ipp.Response r = Ipp.capabilities(uri);
        boolean pdf = r.has("document-format-supported","application/pdf"), raster = r.has("document-format-supported","image/pwg-raster") && (r.has("pwg-raster-document-type-supported","sgray_8") || r.has("pwg-raster-document-type-supported","srgb_8"));
        return new JSONObject().put("uri",uri).put("name", r.string(r.string("printer-dns-sd-name").isEmpty()?"printer-info":"printer-dns-sd-name")).put("formats", values(r,"document-format-supported")).put("sides", values(r,"sides-supported")).put("media", values(r,"media-supported")).put("colorModes", colors(r,pdf)).put("mediaDefault", r.string("media-default")).put("resolutions", values(r,"pwg-raster-document-resolution-supported")).put("state", r.number("printer-state")).put("reasons", values(r,"printer-state-reasons")).put("directSupported", pdf || raster).put("format", pdf ? "application/pdf" : raster ? "image/pwg-raster" : "");
    }
    /**
     * Monochrome is offered whenever some direct format exists. Color also needs PDF or srgb_8, so
     * a raster-only printer with just sgray_8 yields ["monochrome"] even when it lists color.
     */
    private JSONArray colors(Ipp.Response r, boolean pdf) { JSONArray modes = new JSONArray(); boolean srgb=r.has("pwg-raster-document-type-supported","srgb_8"), gray=r.has("pwg-raster-document-type-supported","sgray_8"); if (pdf || gray || srgb) modes.put("monochrome"); if (r.has("print-color-mode-supported","color") && (pdf || srgb)) modes.put("color"); return modes; }

    private int resolution(Ipp.Response r) throws IOException {
        List<Object> values = r.attrs.getOrDefault("pwg-raster-document-resolution-supported", Collections.emptyList());
        // Order of preference: the first entry whose exact string, such as "600x600/3", is listed
        // wins. With only 600 and 150 listed, this returns 600 because 300 and 360 are absent.
        int[] wanted = {300,360,600,150,200};
        for (int d : wanted) if (values.contains(d + "x" + d + "/3")) return d;
        throw new IOException("暂不支持打印机的栅格分辨率，请使用系统打印");
    }

    JSONObject print(JSONObject req) throws Exception {
        String token = req.getString("token");
        if (!token.matches("[a-zA-Z0-9-]{1,80}")) throw new IOException("无效任务标识");
        SharedPreferences store = context.getSharedPreferences("directPrint",Context.MODE_PRIVATE); String previous = store.getString(token,null);
        // A finished job's JSON is returned unchanged. "sending" means an earlier attempt stopped
        // between the marker and the printer's reply, so it is refused.
        if (previous != null) {
            if (previous.equals("sending")) throw new IOException("此任务可能已发送，请先检查打印机，不能重复提交");
            return new JSONObject(previous);
        }
        String uri = Ipp.normalize(req.getString("address")); Ipp.Response caps = Ipp.capabilities(uri);
        // optInt truncates, so comparing against optDouble rejects fractional input: a copies
        // value of 2.5 gives 2 ≠ 2.5.
        int copies=req.optInt("copies",1); if (req.optDouble("copies",1)!=copies||copies<1||copies>20) throw new IOException("份数必须为 1–20");
        String sides=req.optString("sides","one-sided"); if (!caps.has("sides-supported",sides)) throw new IOException("打印机不支持该双面设置");
        // PrintMedia.size yields null for names it does not know. Otherwise mm[0] and mm[1] serve
        // as portrait width and height when rasterizing.
        String media=req.optString("media","iso_a4_210x297mm"); double[] mm=PrintMedia.size(media); if (mm == null || !caps.has("media-supported",media)) throw new IOException("打印机不支持该纸张尺寸");
        String colorMode=req.optString("colorMode","monochrome"); boolean color=colorMode.equals("color"); if (!colorMode.equals("monochrome") && !color) throw new IOException("无效色彩设置"); if (color && !caps.has("print-color-mode-supported","color")) throw new IOException("打印机不支持彩色");
        String base64=req.getString("data");
        // This is a cheap bound before decoding. 20 MiB of data encodes to about 27,962,028 Base64
        // characters, so valid inputs still pass.
        if (base64.length()>28_000_000) throw new IOException("文件超过 20MB");
        byte[] pdf=Base64.decode(base64,Base64.DEFAULT);
        // Requires the "%PDF-" header and at most 20,971,520 decoded bytes.
        if (pdf.length<5 || pdf.length>20_971_520 || !new String(pdf,0,5,"US-ASCII").equals("%PDF-")) throw new IOException("无效 PDF");
        // Grayscale raster only when monochrome is requested and the printer offers sgray_8
        boolean pdfOk=caps.has("document-format-supported","application/pdf"), colorRaster=color || !caps.has("pwg-raster-document-type-supported","sgray_8");
        // Without PDF support, the printer must offer pwg-raster in the exact pixel type chosen
        // above. A monochrome job on an srgb_8-only printer is sent as srgb_8 with gray values.
        if (!pdfOk && !(caps.has("document-format-supported","image/pwg-raster") && caps.has("pwg-raster-document-type-supported",colorRaster?"srgb_8":"sgray_8"))) throw new IOException("暂无可用直打格式，请使用系统打印");
        String format=pdfOk ? "application/pdf" : "image/pwg-raster";
        // IPP value tags: 73 mimeMediaType, 66 nameWithoutLanguage, 33 integer, 68 keyword, 35 enum
        List<Ipp.Attr> operation=new ArrayList<>(); operation.add(Ipp.text(73,"document-format",format)); operation.add(Ipp.text(66,"job-name",req.optString("name","文档打印")));
        // print-color-mode is added only if the printer lists that exact value. Orientation is
        // sent only for PDF, with 4 for landscape and 3 for portrait. For raster, landscape is
        // handled by swapping the page dimensions.
        List<Ipp.Attr> job=new ArrayList<>(); job.add(Ipp.integer(33,"copies",copies)); job.add(Ipp.text(68,"sides",sides)); job.add(Ipp.text(68,"media",media)); if (caps.has("print-color-mode-supported",colorMode)) job.add(Ipp.text(68,"print-color-mode",colorMode)); if (pdfOk && caps.attrs.containsKey("orientation-requested-supported")) job.add(Ipp.integer(35,"orientation-requested",req.optString("orientation","portrait").equals("landscape")?4:3));
        // Operation 4 is Validate-Job, 2 is Print-Job
        Ipp.request(uri,4,operation,job,null); File source=File.createTempFile("direct-source-",".pdf",context.getCacheDir()), document=source;
        try {
            // PdfRenderer needs a file descriptor, so the decoded bytes go to a cache file first.
            try (OutputStream out=new FileOutputStream(source)) { out.write(pdf); }
            if (!pdfOk) { document=File.createTempFile("direct-raster-",".pwg",context.getCacheDir()); boolean landscape=req.optString("orientation","portrait").equals("landscape"); rasterize(source,document,landscape,mm,media,colorRaster,color,resolution(caps)); }
            // "sending" marks a job that may already have reached the printer, so it is never resubmitted
            store.edit().putString(token,"sending").commit(); Ipp.Response print=Ipp.request(uri,2,operation,job,document); int jobId=print.number("job-id"); if (jobId<=0) throw new IOException("打印机未返回任务号，请检查设备，勿重复发送"); JSONObject result=new JSONObject().put("jobId",jobId).put("uri",uri).put("state",print.number("job-state")).put("format",format); store.edit().putString(token,result.toString()).commit(); return result;
        } finally { source.delete(); if (document!=source) document.delete(); }
    }

    JSONObject status(String address,int id) throws Exception {
        if (id<1) throw new IOException("无效任务号");
        // Operation 9 is Get-Job-Attributes
        Ipp.Response r=Ipp.request(address,9,Collections.singletonList(Ipp.integer(33,"job-id",id)),Collections.emptyList(),null);
        // job-state and job-state-message come from r.number and r.string. job-state-reasons uses
        // the same array conversion as capabilities.
        return new JSONObject().put("state",r.number("job-state")).put("reasons",values(r,"job-state-reasons")).put("message",r.string("job-state-message"));
    }

    /**
     * srgb picks 3 bytes per pixel instead of 1. color decides whether those 3 bytes carry the
     * real channels or the gray value repeated.
     */
    private void rasterize(File input,File output,boolean landscape,double[] mm,String media,boolean srgb,boolean color,int dpi) throws Exception {
        try (ParcelFileDescriptor fd=ParcelFileDescriptor.open(input,ParcelFileDescriptor.MODE_READ_ONLY); PdfRenderer pdf=new PdfRenderer(fd); OutputStream out=new BufferedOutputStream(new FileOutputStream(output))) {
            // Page size in pixels is millimetres × dpi / 25.4. A4 at 300 dpi gives 2480 × 3508 =
            // 8,699,840 pixels, well under the 50,000,000 cap. PwgRaster.start runs before any
            // page.
            int pages=pdf.getPageCount(); if (pages<1 || pages>40) throw new IOException("直打每份文档最多 40 页"); PwgRaster.start(out); int w=(int)Math.round((landscape?mm[1]:mm[0])*dpi/25.4), h=(int)Math.round((landscape?mm[0]:mm[1])*dpi/25.4); if ((long)w*h>50_000_000) throw new IOException("纸张和分辨率组合过大，请使用系统打印");
            // Each page is rendered in bands of 128 rows to bound bitmap memory
            for (int i=0;i<pages;i++) try (PdfRenderer.Page page=pdf.openPage(i)) {
                // A margin of 4.25 mm (about 50 px at 300 dpi) is kept. The page is scaled to fit
                // inside it and centred. For row y, top is y rounded down to a multiple of 128.
                // The band is re-rendered only when top changes, shifted up by top so that row y
                // lands at bitmap row y−top. Gray uses weights 77/150/29, which sum to 256: white
                // stays 255, and pure red gives 255*77>>8 = 76.
                Bitmap bmp=Bitmap.createBitmap(w,Math.min(h,128),Bitmap.Config.ARGB_8888); float margin=dpi*4.25f/25.4f; try { float scale=Math.min((w-2f*margin)/page.getWidth(),(h-2f*margin)/page.getHeight()); int[] row=new int[w]; int[] band={-1}; PwgRaster.Rows rows=(y,dst)->{ int top=y/128*128; if (band[0]!=top) { bmp.eraseColor(Color.WHITE); Matrix matrix=new Matrix(); matrix.setScale(scale,scale); matrix.postTranslate((w-page.getWidth()*scale)/2f,(h-page.getHeight()*scale)/2f-top); page.render(bmp,null,matrix,PdfRenderer.Page.RENDER_MODE_FOR_PRINT); band[0]=top; } bmp.getPixels(row,0,w,0,y-top,w,1); for (int x=0;x<w;x++) { int p=row[x], gray=(((p>>16)&255)*77+((p>>8)&255)*150+(p&255)*29)>>8; if (srgb) { dst[x*3]=(byte)(color?(p>>16)&255:gray); dst[x*3+1]=(byte)(color?(p>>8)&255:gray); dst[x*3+2]=(byte)(color?p&255:gray); } else dst[x]=(byte)gray; } }; PwgRaster.page(out,w,h,dpi,pages,media,srgb,rows); } finally { bmp.recycle(); }
                // Checked after each page, so the work stops once the raster passes 100 MiB rather
                // than at the end.
                if (output.length()>104_857_600L) throw new IOException("栅格文档过大，请减少页数");
            }
        }
    }
}
