/*
 * Checks PdfExporter.export on a laid-out WebView with native graphics. One call writes a file and
 * reports its path, and a second call, given a file as its base directory, reports cancellation.
 * The callback records both outcomes in a two-slot array.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfExporterTest {
    /**
     * Slot 0 holds the path given to onPdfReady, and slot 1 holds "cancelled" once onCancelled
     * runs. Both slots stay null until their callback runs.
     */
    private final String[] result = new String[2];

    private final PdfExporter.PdfExportCallback callback = new PdfExporter.PdfExportCallback() {
        @Override
        public void onPdfReady(String path) {
            result[0] = path;
        }

        @Override
        public void onCancelled() {
            result[1] = "cancelled";
        }
    };

    @Test
    public void writesThePdfUnderTheCallersPathOrReportsTheFailure() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        // Gives the view a nonzero size of 800 by 1200 px, so there is something to print.
        webView.layout(0, 0, 800, 1200);
        File dir = activity.getExternalFilesDir(null);

        // The leading "/" of the relative path still puts the file under dir, and the PDF/AtRisk
        // folders are expected to be created. The callback must run before export returns, because
        // the checks follow with no looper idle.
        PdfExporter.export(activity, webView, dir, "/PDF/AtRisk/report.pdf", false, callback);
        File pdf = new File(dir, "PDF/AtRisk/report.pdf");
        assertEquals(pdf.getAbsolutePath(), result[0]);
        assertTrue(pdf.length() > 0);
        assertNull(result[1]);

        // A plain file used as the base directory cannot hold subfolders, so this export is
        // expected to fail and call onCancelled.
        File notADir = new File(dir, "plain");
        assertTrue(notADir.createNewFile());
        // Clears the earlier path, so a stale success cannot pass the null check.
        result[0] = null;
        PdfExporter.export(activity, webView, notADir, "/PDF/x.pdf", true, callback);
        assertNull(result[0]);
        assertEquals("cancelled", result[1]);
    }
}
