package com.apps.ips.teacheraidepro4;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

/** Writes a WebView's content to a PDF file (dir + relPath) and calls back with its path. */
public class PdfExporter {

    public interface PdfExportCallback {
        void onPdfReady(String path);

        void onCancelled();
    }

    public static void export(Activity activity, WebView webView, File dir, String relPath, boolean landscape, PdfExportCallback callback) {
        int pageWidth = landscape ? 792 : 612;
        int pageHeight = landscape ? 612 : 792;
        File file = new File(dir, relPath);
        PdfDocument document = new PdfDocument();
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new java.io.IOException("Cannot create " + parent);
            }
            int viewWidth = Math.max(1, webView.getWidth());
            float scale = (float) pageWidth / viewWidth;
            int contentHeight = Math.max(webView.getHeight(), (int) (webView.getContentHeight() * webView.getResources().getDisplayMetrics().density));
            int pages = Math.max(1, (int) Math.ceil(contentHeight * scale / pageHeight));
            for (int i = 0; i < pages; i++) {
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i + 1).create());
                Canvas canvas = page.getCanvas();
                canvas.scale(scale, scale);
                canvas.translate(0, -i * pageHeight / scale);
                webView.draw(canvas);
                document.finishPage(page);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                document.writeTo(out);
            }
        } catch (Exception e) {
            document.close();
            if (callback != null) {
                callback.onCancelled();
            }
            return;
        }
        document.close();
        if (callback != null) {
            callback.onPdfReady(file.getAbsolutePath());
        }
    }
}
