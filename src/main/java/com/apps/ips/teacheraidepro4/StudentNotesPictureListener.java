/*
 * Waits for the student notes page in a WebView to finish drawing, zooms a tall page out once,
 * then exports the WebView to PDF with a StudentNotesOpenCallback. Pictures are ignored until
 * progress is 100 and the content has height. A first such picture over 1400 high gets the zoom
 * and sets scaleApplied. The next one detaches the listener and exports, so each listener exports
 * at most once.
 */
package com.apps.ips.teacheraidepro4;

import android.graphics.Picture;
import android.webkit.WebView;

import java.io.File;

public class StudentNotesPictureListener implements WebView.PictureListener {

    public final PDFTextReports reports;
    public final WebView webView;
    public boolean scaleApplied;
    public final File pdfFile;

    public StudentNotesPictureListener(PDFTextReports reports, WebView webView, File pdfFile) {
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

                // setInitialScale takes a percent: a content height of 1750 gives 140000/1750 - 1
                // = 79, so 79%.
                double d = 140000;
                d /= pageHeight;
                d -= 1;
                int initialScale = (int) d;

                webView.invalidate();
                webView.setInitialScale(initialScale);
                webView.getSettings().setLoadWithOverviewMode(false);
                webView.getSettings().setUseWideViewPort(false);
            } else {
                // Removed before exporting so later redraws do not trigger a second export.
                view.setPictureListener(null);

                // Each of \ / ? : " * > < | in the class description becomes "-", so "Bio|A" gives
                // "/PDF/Bio-A_Student_Notes.pdf".
                PdfExporter.export(
                        reports,
                        webView,
                        reports.getExternalFilesDir(null),
                        "/PDF/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-") + "_Student_Notes.pdf",
                        false, new StudentNotesOpenCallback(this));
            }
        }
    }
}
