/*
 * Opens the detailed attendance PDF in an outside viewer once the exporter calls onPdfReady: the
 * client's pdfFile becomes a FileProvider content URI and an ACTION_VIEW intent starts from the
 * reports activity. Cancellation does nothing.
 */
package com.apps.ips.teacheraidepro4;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

public class PdfOpenCallback implements PdfExporter.PdfExportCallback {
    public final PdfWebViewClient client;
    public PdfOpenCallback(PdfWebViewClient client) {
        this.client = client;
    }
    @Override
    public void onPdfReady(String filePath) {
        //show PDF in external app
        Uri path = FileProvider.getUriForFile(client.reports,"com.apps.ips.teacheraidepro4.provider", client.pdfFile);
        client.reports.checkDocsInstalled();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        if (client.reports.useDocsApp) {
            intent.setPackage("com.google.android.apps.docs");
        }
        // The read grant lets the viewer open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        client.reports.startActivity(intent);
    }
    @Override
    public void onCancelled() {
    }
}
