package com.apps.ips.teacheraidepro4;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

/**
 * Opens the exported PDF in a viewer. A skipped export does nothing.
 */
public class ExportResultListener implements PdfExporter.PdfExportCallback {
    public final ExportPictureListener pictureListener;

    public ExportResultListener(ExportPictureListener pictureListener) {
        this.pictureListener = pictureListener;
    }

    @Override
    public void onPdfReady(String path) {
        // Rebuilds the chart before the viewer opens, as the direct PDF path does.
        pictureListener.charts.refreshChart();

        Uri pdfUri = FileProvider.getUriForFile(
                pictureListener.charts,
                "com.apps.ips.teacheraidepro4.provider",
                pictureListener.pdfFile
        );

        // Check if the Google Docs app is installed
        pictureListener.charts.checkDocsAppInstalled();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(pdfUri, "application/pdf");

        // If Docs is installed, set it as the default app to view the PDF
        if (pictureListener.charts.docsAppInstalled) {
            // Ignored when Docs is absent; the system then picks any PDF viewer.
            intent.setPackage("com.google.android.apps.docs"); // Prevent the chooser from appearing
        }

        // Grant temporary read permission to the PDF file
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Start the activity to open the PDF file
        pictureListener.charts.startActivity(intent);
    }

    @Override
    public void onCancelled() {
    }
}
