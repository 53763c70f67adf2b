/*
 * Builds an attendance chart and an assignment chart in the Charts activity from GlobalVar data,
 * using PdfReportsTest's LoadedWebView shadow to complete the PDF export. It checks the entry
 * count on each day, that exporting writes a non-empty PDF and opens a viewer, and that switching
 * the bottom navigation to the assignment chart shows averages while leaving an unscored
 * assignment blank.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import models.AbsenceRecord;
import models.Category;
import models.Order;
import models.OrderDetails;
import models.ProductInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfReportsTest.LoadedWebView.class)
public class ChartsTest {
    @Test
    public void attendanceChartExportsAndAssignmentChartShowsAverages() throws Exception {
        // FileProvider's static root cache is cleared so that the export's file URI uses this
        // test's files folder.
        FileProviderRoots.forget();
        GlobalVar.classList = new ArrayList<>(Arrays.asList(new ProductInfo("c1", "Math")));
        GlobalVar.currentClass.selectedIndex = 0;
        GlobalVar.termList = new ArrayList<>(Arrays.asList(new OrderDetails("s0", "Ann", "Lee", ""), new OrderDetails("s1", "Bob", "Ray", "")));
        GlobalVar.noteList = new ArrayList<>(Arrays.asList(new AbsenceRecord("k1", "A", "Absent", "FF0000"), new AbsenceRecord("k2", "P", "Present", "00FF00")));
        // Two attendance days: the first marks s0 "A" and s1 "P", the second only s1 "A", so the
        // day views below are expected to hold 2 and 1 entries.
        Category mon = new Category("d1", 1705300000000d), tue = new Category("d2", 1705386400000d);
        mon.entries.addAll(Arrays.asList(Arrays.asList("s0", "A"), Arrays.asList("s1", "P")));
        tue.entries.add(Arrays.asList("s1", "A"));
        GlobalVar.attendanceList = new ArrayList<>(Arrays.asList(mon, tue));
        Order quiz = new Order("a1", "Quiz");
        quiz.maxPoints = 10;
        // The quiz averages (8 + 6) / (10 + 10) = 70%; the essay gets no scores.
        quiz.data.addAll(Arrays.asList(Arrays.asList("s0", "8"), Arrays.asList("s1", "6")));
        Order essay = new Order("a2", "Essay");
        essay.maxPoints = 10;
        GlobalVar.seatingList = new ArrayList<>(Arrays.asList(quiz, essay));

        // as the main screen's grade-analysis menu item sends it in attendance view
        Intent intent = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone")
                .putExtra("market", "Google").putExtra("mode", "Attendance");
        Charts charts = Robolectric.buildActivity(Charts.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Child 1 of chartContainer holds the chart; each day's first child holds one view per
        // recorded entry.
        ViewGroup days = (ViewGroup) charts.chartContainer.getChildAt(1);
        assertEquals(2, days.getChildCount());
        assertEquals(2, ((ViewGroup) ((ViewGroup) days.getChildAt(0)).getChildAt(0)).getChildCount());
        assertEquals(1, ((ViewGroup) ((ViewGroup) days.getChildAt(1)).getChildAt(0)).getChildCount());

        // The shadow's static listener is reset before exporting, and pageDrawn() is called after
        // the menu click; the PDF file check below depends on both.
        PdfReportsTest.LoadedWebView.listener = null;
        shadowOf(charts).clickMenuItem(R.id.mnuExportPdf);
        PdfReportsTest.LoadedWebView.pageDrawn();
        assertTrue(new File(charts.getExternalFilesDir(null), "PDF/Math_AttendanceChart.pdf").length() > 0);
        // getNextStartedActivity consumes the intent; the export is expected to open the PDF with
        // ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(charts).getNextStartedActivity().getAction());

        // After the switch, chart child 0 is the quiz row and child 1 the essay row; the third
        // view in each row's first child holds its average text.
        charts.bottomNav.setSelectedItemId(R.id.mnuAssignmentChart);
        ViewGroup chart = (ViewGroup) charts.chartContainer.getChildAt(1);
        assertEquals("70.0%", ((TextView) ((ViewGroup) ((ViewGroup) chart.getChildAt(0)).getChildAt(0)).getChildAt(2)).getText().toString());
        // nobody has scored the essay: no value, not 0%
        assertEquals("", ((TextView) ((ViewGroup) ((ViewGroup) chart.getChildAt(1)).getChildAt(0)).getChildAt(2)).getText().toString());
    }
}
