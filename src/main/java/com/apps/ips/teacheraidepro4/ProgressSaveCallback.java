/*
 * Chains the progress report exports: after each student's PDF is ready it loads the next index,
 * and after the last one it runs ProgressSaveTask.
 */
package com.apps.ips.teacheraidepro4;

public class ProgressSaveCallback implements PdfExporter.PdfExportCallback {

    public final ProgressPictureListener listener;

    public ProgressSaveCallback(ProgressPictureListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPdfReady(String filePath) {
        // With 3 students, index 0 loads 1 and index 1 loads 2. At index 2 the test 2 < 2 fails,
        // so the task runs.
        if (listener.index < GlobalVar.termList.size()-1) {
            listener.report.loadPage(listener.index + 1);
        } else {
            //last report saved; run the final task
            ProgressReport.ProgressSaveTask progressReturnMail =
                    listener.report.new ProgressSaveTask();
            progressReturnMail.execute("hi", null, null);
        }
    }

    @Override
    public void onCancelled() {
    }
}
