/*
 * Opens the exported student notes PDF in an outside viewer when the exporter calls onPdfReady:
 * the listener's pdfFile becomes a FileProvider content URI, and the reports activity starts an
 * ACTION_VIEW intent. Cancellation does nothing.
 */
package com.apps.ips.teacheraidepro4;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

public class StudentNotesOpenCallback implements PdfExporter.PdfExportCallback {
    public final StudentNotesPictureListener listener;
    public StudentNotesOpenCallback(StudentNotesPictureListener listener) {
        this.listener = listener;
    }
    @Override
    public void onPdfReady(String filePath) {
        //show PDF in external app
        Uri path = FileProvider.getUriForFile(listener.reports,"com.apps.ips.teacheraidepro4.provider",
                listener.pdfFile);
        listener.reports.checkDocsInstalled();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        if (listener.reports.useDocsApp) {
            intent.setPackage("com.google.android.apps.docs");
        }
        // The read grant lets the receiving viewer open this content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        listener.reports.startActivity(intent);
    }
    @Override
    public void onCancelled() {
    }
}
