package com.apps.ips.teacheraidepro4;

import android.graphics.Picture;
import android.webkit.WebView;

import java.io.File;

/**
 * Waits for the WebView to finish loading, shrinks tall content at most once, then exports the PDF
 * and removes itself.
 */
public class ExportPictureListener implements WebView.PictureListener {
    public final Charts charts;
    public final String relativePath;
    public final File pdfFile;
    public boolean scaled;

    public ExportPictureListener(Charts charts, String relativePath, File pdfFile) {
        this.charts = charts;
        this.relativePath = relativePath;
        this.pdfFile = pdfFile;
        this.scaled = false;
    }

    @Override
    public void onNewPicture(WebView view, Picture picture) {
        if (view.getProgress() == 100) { // Wait until the page is fully loaded
            // Check if the content size is valid
            if (view.getContentHeight() > 0) {
                // Scale down if the content is too large
                if (view.getContentHeight() > 1200 && !scaled) {
                    // Scale is a percentage that shrinks with content height. For example, a
                    // height of 2000 gives 140000/2000 = 70, and 69 is applied.
                    int scale = (20000 * 7) / view.getContentHeight();
                    view.setInitialScale(scale - 1);
                    view.getSettings().setLoadWithOverviewMode(false);
                    view.getSettings().setUseWideViewPort(false);
                    view.invalidate();
                    scaled = true;
                } else {
                    // Content size is good, proceed with the export
                    view.setPictureListener(null); // Remove the listener to avoid repeated calls
                    PdfExporter.export(
                            charts,
                            charts.pdf,
                            charts.getExternalFilesDir(null),
                            relativePath,
                            false,
                            new ExportResultListener(this)
                    );
                }
            }
        }
    }
}
