/*
 * Turns a laid-out WebView into a multi-page PDF written by hand. export cuts the view into
 * page-shaped strips, draws each strip into a bitmap and compresses it to JPEG. writePdf then
 * wraps the JPEGs in minimal PDF objects with a cross-reference table. Everything runs
 * synchronously on the calling thread, and success is reported only after the file stream is
 * closed.
 */
package com.apps.ips.teacheraidepro4;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a WebView's content to a PDF file (dir + relPath, folders created), one page image per
 * page of US Letter, and calls back with the file's path, or onCancelled when it cannot be written.
 */
public class PdfExporter {

    /**
     * export calls exactly one of these, and only when it was given a non-null callback.
     */
    public interface PdfExportCallback {
        void onPdfReady(String path);

        void onCancelled();
    }

    public static void export(Activity activity, WebView webView, File dir, String relPath, boolean landscape, PdfExportCallback callback) {
        // Page sizes are in PDF points: 612 × 792 upright, 792 × 612 in landscape.
        int pageWidth = landscape ? 792 : 612;
        int pageHeight = landscape ? 612 : 792;
        File file = new File(dir, relPath);
        try {
            File parent = file.getParentFile();
            // Missing folders are created, and a failure to create them is treated like any write
            // error and ends in onCancelled.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            int viewWidth = Math.max(1, webView.getWidth());
            // getContentHeight is in CSS pixels, so it is scaled by screen density, e.g. 1000 at
            // density 2 gives 2000; the view's own height is used instead when it is larger.
            int contentHeight = Math.max(webView.getHeight(), (int) (webView.getContentHeight() * activity.getResources().getDisplayMetrics().density));
            // Each strip keeps the page's aspect ratio at the view's width, e.g. a 1000-wide view
            // upright gives 1000 × 792 / 612 = 1294 rows, or 772 in landscape.
            int sliceHeight = Math.max(1, viewWidth * pageHeight / pageWidth);
            // Ceiling division with at least one page, e.g. 3000 rows in 1294-row strips gives
            // (3000 + 1293) / 1294 = 3 pages.
            int pages = Math.max(1, (contentHeight + sliceHeight - 1) / sliceHeight);
            List<byte[]> images = new ArrayList<>();
            for (int i = 0; i < pages; i++) {
                Bitmap bitmap = Bitmap.createBitmap(viewWidth, sliceHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                // Shifting the canvas up by i strips makes draw paint only strip i into the
                // bitmap; the white fill shows below the end of the content on the last page.
                canvas.translate(0, -i * sliceHeight);
                webView.draw(canvas);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                // Freed once compressed, so only one strip bitmap exists at a time, while every
                // page's JPEG bytes stay in memory until writePdf.
                bitmap.recycle();
                images.add(jpeg.toByteArray());
            }
            try (OutputStream out = new FileOutputStream(file)) {
                writePdf(out, images, viewWidth, sliceHeight, pageWidth, pageHeight);
            }
        } catch (IOException | RuntimeException e) {
            // Runtime exceptions from drawing or compressing also end here, so the caller gets
            // onCancelled instead of an exception.
            if (callback != null) {
                callback.onCancelled();
            }
            return;
        }
        if (callback != null) {
            callback.onPdfReady(file.getAbsolutePath());
        }
    }

    /** A PDF whose every page shows one JPEG image over the whole page. */
    private static void writePdf(OutputStream out, List<byte[]> images, int imageWidth, int imageHeight, int pageWidth, int pageHeight) throws IOException {
        // Object numbers are 1 for the catalog and 2 for the page tree, then three per page i: 3 +
        // 3i page, 4 + 3i content stream, 5 + 3i image. E.g. two pages use 3 to 8, and Kids lists
        // 3 0 R 6 0 R.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int pages = images.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i * 3).append(" 0 R ");
        }
        write(pdf, "%PDF-1.4\n");
        // Each offset is recorded just before its object is written, so index n - 1 holds object
        // n's byte position, the order the xref table needs.
        offsets.add(pdf.size());
        write(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(pdf.size());
        write(pdf, "2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>\nendobj\n");
        for (int i = 0; i < pages; i++) {
            int page = 3 + i * 3;
            // The cm operator scales the image's unit square to the whole page, so each strip is
            // stretched to fill the page edge to edge.
            String content = "q " + pageWidth + " 0 0 " + pageHeight + " 0 0 cm /Im0 Do Q";
            offsets.add(pdf.size());
            write(pdf, page + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pageWidth + " " + pageHeight + "] /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >> /Contents " + (page + 1) + " 0 R >>\nendobj\n");
            offsets.add(pdf.size());
            // Length counts characters, which equals bytes because write encodes in ISO-8859-1 at
            // one byte per character.
            write(pdf, (page + 1) + " 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream\nendobj\n");
            offsets.add(pdf.size());
            byte[] jpeg = images.get(i);
            write(pdf, (page + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + imageWidth + " /Height " + imageHeight + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length + " >>\nstream\n");
            pdf.write(jpeg);
            write(pdf, "\nendstream\nendobj\n");
        }
        int xref = pdf.size();
        // The xref has one entry more than offsets because object 0 is the required free entry,
        // e.g. one page gives 5 objects and Size 6.
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format(java.util.Locale.US, "%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(pdf, table.toString());
        // The whole PDF is built in memory first, then copied to the file in one write.
        pdf.writeTo(out);
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
