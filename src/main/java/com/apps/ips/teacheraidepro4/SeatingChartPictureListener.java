/*
 * Waits for the seating chart WebView to finish drawing, zooms a tall chart out once, then exports
 * it to PDF with a SeatingChartOpenCallback. Pictures count only at progress 100 with nonzero
 * content height. A first such picture over 1400 high is rescaled through the view argument and
 * sets scaleApplied. The next one removes the listener and exports with the stored showChooser
 * flag.
 */
package com.apps.ips.teacheraidepro4;

import android.graphics.Picture;
import android.webkit.WebView;

import java.io.File;

public class SeatingChartPictureListener implements WebView.PictureListener {
    public final SeatingChartNew chart;
    public final WebView webView;
    public final boolean showChooser;
    public final File pdfFile;
    public boolean scaleApplied;

    public SeatingChartPictureListener(SeatingChartNew chart, WebView webView, boolean showChooser, File pdfFile) {
        this.chart = chart;
        this.webView = webView;
        this.showChooser = showChooser;
        this.pdfFile = pdfFile;
        scaleApplied = false;
    }

    @Override
    public void onNewPicture(WebView view, Picture picture) {

        if (view.getProgress() == 100 && view.getContentHeight() > 0){

            //this applies initial scale on first load only
            if (view.getContentHeight() > 1400 && !scaleApplied) {

                // A percent for setInitialScale: a height of 3500 gives 140000/3500 - 1 = 39, so
                // 39%.
                double d = 140000;
                d /= view.getContentHeight();
                d -= 1;
                view.setInitialScale((int) d);
                view.getSettings().setLoadWithOverviewMode(false);
                view.getSettings().setUseWideViewPort(false);
                view.invalidate();

                // Set after the zoom, so the next finished picture takes the export branch.
                scaleApplied = true;
            } else {
                // Detached first so later redraws cannot export again.
                view.setPictureListener(null);

                // Each of \ / ? : " * > < | in the class description becomes "-", under
                // /PDF/SeatingCharts/; showChooser passes through unchanged.
                PdfExporter.export(
                        chart,
                        webView,
                        chart.getExternalFilesDir(null),
                        "/PDF/SeatingCharts/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-") + "_SeatingChart.pdf",
                        showChooser, new SeatingChartOpenCallback(this));
            }
        }
    }
}
