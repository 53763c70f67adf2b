/*
 * Exports the detailed attendance page to PDF each time the WebView reports a finished page, with
 * no scaling step, and PdfOpenCallback then opens the file. The name comes from the current class
 * description.
 */
package com.apps.ips.teacheraidepro4;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class PdfWebViewClient extends WebViewClient {
    public final PDFTextReports reports;
    public final WebView webView;
    public final File pdfFile;

    public PdfWebViewClient(PDFTextReports reports, WebView webView, File pdfFile) {
        this.reports = reports;
        this.webView = webView;
        this.pdfFile = pdfFile;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Each of \ / ? : " * > < | in the description becomes "-", so "Art: 2" gives "/PDF/Art-
        // 2_Attendance_Detailed.pdf".
        PdfExporter.export(
                reports,
                webView,
                reports.getExternalFilesDir(null),
                "/PDF/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-") + "_Attendance_Detailed.pdf",
                false, new PdfOpenCallback(this));
    }

    /**
     * Returning false lets the WebView load clicked links itself rather than handing them to
     * another app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Use the default behavior - handle links in the WebView
        return false;
    }
}
