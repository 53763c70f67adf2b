/*
 * Opens the exported seating chart PDF in an outside viewer when the exporter calls onPdfReady:
 * the listener's pdfFile becomes a FileProvider content URI, and the chart activity starts an
 * ACTION_VIEW intent. Cancellation does nothing.
 */
package com.apps.ips.teacheraidepro4;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

public class SeatingChartOpenCallback implements PdfExporter.PdfExportCallback {

    public final SeatingChartPictureListener listener;

    public SeatingChartOpenCallback(SeatingChartPictureListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPdfReady(String filePath) {
        // The authority must match the app's declared FileProvider, or getUriForFile throws;
        // filePath is unused.
        Uri path = FileProvider.getUriForFile(listener.chart,"com.apps.ips.teacheraidepro4.provider",
                listener.pdfFile);
        listener.chart.checkDocsInstalled();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        if (listener.chart.useDocsApp) {
            intent.setPackage("com.google.android.apps.docs");
        }
        // The read grant lets the viewer open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        listener.chart.startActivity(intent);
    }

    @Override
    public void onCancelled() {
    }
}
