/*
 * Waits for the assignments page in a WebView to finish drawing, shrinks it once if tall, then
 * hands the WebView to PdfExporter with an AssignmentsOpenCallback. Pictures are ignored until
 * progress is 100 and the content has height. A first finished picture taller than 1400 gets a
 * zoom and sets scaleApplied. The next finished picture takes the export branch, which removes
 * this listener, so one listener exports once.
 */
package com.apps.ips.teacheraidepro4;

import android.graphics.Picture;
import android.webkit.WebView;

import java.io.File;

public class AssignmentsPictureListener implements WebView.PictureListener {

    public final PDFTextReports reports;
    public final WebView webView;
    public boolean scaleApplied;
    public final File pdfFile;

    public AssignmentsPictureListener(PDFTextReports reports, WebView webView, File pdfFile) {
        this.reports = reports;
        this.webView = webView;
        this.pdfFile = pdfFile;
        scaleApplied = false;
    }

    @Override
    public void onNewPicture(WebView view, Picture picture) {

        if (view.getProgress() == 100 && view.getContentHeight() > 0){

            //this applies initial scale on first load only
            if (view.getContentHeight() > 1400 && !scaleApplied) {

                scaleApplied = true;
                int pageHeight = view.getContentHeight();

                // setInitialScale takes a percent: a content height of 2000 gives 140000/2000 - 1
                // = 69, so 69%, and a height of 1401 gives 98.
                double d = 140000;
                d /= pageHeight;
                d -= 1;
                int initialScale = (int) d;

                webView.invalidate();
                webView.setInitialScale(initialScale);
                webView.getSettings().setLoadWithOverviewMode(false);
                webView.getSettings().setUseWideViewPort(false);
            } else {
                // Detached before exporting so later redraws cannot start a second export.
                view.setPictureListener(null);

                // Each of \ / ? : " * > < | in the class description becomes "-", so "Math 7/8"
                // gives "/PDF/Math 7-8_Assignments.pdf".
                PdfExporter.export(
                        reports,
                        webView,
                        reports.getExternalFilesDir(null),
                        "/PDF/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-") + "_Assignments.pdf",
                        false, new AssignmentsOpenCallback(this));
            }
        }
    }
}
