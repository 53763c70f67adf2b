/*
 * Takes one student's progress report from WebView rendering to PDF, with index choosing the
 * student in GlobalVar.termList. Pictures count only once loading reaches 100 and the content has
 * height. A first such picture taller than 1400 gets a one-time zoom-out on report.webView. The
 * next one removes this listener and exports, and ProgressSaveCallback then loads the following
 * student's page.
 */
package com.apps.ips.teacheraidepro4;

import android.graphics.Picture;
import android.webkit.WebView;

public class ProgressPictureListener implements WebView.PictureListener {

    public final ProgressReport report;
    public final int index;
    public boolean scaleApplied;

    public ProgressPictureListener(ProgressReport report, int index) {
        this.report = report;
        this.index = index;
        scaleApplied = false;
    }

    @Override
    public void onNewPicture(WebView view, Picture picture) {

        if (view.getProgress() == 100 && view.getContentHeight() > 0){

            //this applies initial scale on first load only
            if (view.getContentHeight() > 1400 && !scaleApplied) {

                scaleApplied = true;
                int pageHeight = view.getContentHeight();

                // setInitialScale takes a percent: a height of 2800 gives 140000/2800 - 1 = 49, so
                // 49%.
                double d = 140000;
                d /= pageHeight;
                d -= 1;
                int initialScale = (int) d;

                report.webView.invalidate();
                report.webView.setInitialScale(initialScale);
                report.webView.getSettings().setLoadWithOverviewMode(false);
                report.webView.getSettings().setUseWideViewPort(false);
            } else {
                // Detached first so further redraws of this page do not export it again.
                view.setPictureListener(null);
                // Every name part and the class description have \ / ? : " * > < | replaced by
                // "-", so the file is Last_First_Id_Class_Progress_Report.pdf under
                // /PDF/ProgressReports/.
                String lastName = GlobalVar.termList.get(index).lastName.replaceAll("[\\\\/?:\"*><|]", "-");
                String firstName = GlobalVar.termList.get(index).firstName.replaceAll("[\\\\/?:\"*><|]", "-");
                String studentId = GlobalVar.termList.get(index).studentId.replaceAll("[\\\\/?:\"*><|]", "-");
                String className = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-");
                PdfExporter.export(
                        report,
                        report.webView,
                        report.getExternalFilesDir(null),
                        "/PDF/ProgressReports/" + lastName + "_" + firstName + "_" + studentId + "_" + className + "_Progress_Report.pdf",
                        false, new ProgressSaveCallback(this));
            }
        }
    }
}
