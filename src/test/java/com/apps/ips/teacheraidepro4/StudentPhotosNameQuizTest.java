/*
 * Seeds GlobalVar with one class and three students, opens the photo screen, and writes JPEG files
 * for two of the students into its Photos folder. The share menu then builds an HTML page; the
 * shared WebView shadow reports it as drawn, the page is printed to a PDF, and a viewer intent is
 * started. The picks menu then starts NameQuiz, which is played for two rounds to check that it
 * shows only the students with photos. The photos are written after setup because the folder path
 * comes from the activity.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import models.OrderDetails;
import models.ProductInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfReportsTest.LoadedWebView.class)
public class StudentPhotosNameQuizTest {
    @Test
    public void photoSheetPdfAndNameQuizCycleThroughThePhotos() throws Exception {
        FileProviderRoots.forget();
        GlobalVar.classList = new ArrayList<>(Arrays.asList(new ProductInfo("c1", "Math")));
        // Index 0 selects the only class in the list.
        GlobalVar.currentClass.selectedIndex = 0;
        GlobalVar.termList = new ArrayList<>();
        for (String[] s : new String[][]{{"s0", "Ann", "Lee"}, {"s1", "Bob", "Ray"}, {"s2", "Cy", "Fox"}})
            GlobalVar.termList.add(new OrderDetails(s[0], s[1], s[2], ""));

        // as the main screen's photo banner sends it
        Intent extras = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone");
        StudentPhotos photos = Robolectric.buildActivity(StudentPhotos.class, extras).setup().get();
        // Photos sit under the app's external files directory, one file per student named by the
        // student's key plus ".jpg".
        File dir = new File(photos.getExternalFilesDir(null), "Photos");
        dir.mkdirs();
        // Only s0 and s2 get photos; s1 (Bob Ray) has none.
        for (String key : new String[]{"s0", "s2"})
            try (FileOutputStream out = new FileOutputStream(new File(dir, key + ".jpg"))) {
                // An 80 by 80 bitmap compressed at quality 90 gives a small JPEG that can be
                // decoded.
                Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        // Cell 1 shows the second student's first and last names, joined by a space.
        assertEquals("Bob Ray", photos.tv[1].getText().toString());

        shadowOf(photos).clickMenuItem(R.id.action_share_photos);
        String html = ((ShadowWebView) Shadow.extract(PdfReportsTest.LoadedWebView.last)).getLastLoadDataWithBaseURL().data;
        // Splitting on "<img" gives one more piece than there are tags, so the two photos yield 3
        // pieces, and 3 minus 1 is 2. The student without a photo adds no image.
        assertEquals(2, html.split("<img").length - 1);
        // In the sheet, first and last names are separated by an HTML line break.
        assertTrue(html.contains("Cy<BR>Fox"));
        PdfReportsTest.LoadedWebView.listener = null;
        PdfReportsTest.LoadedWebView.pageDrawn();
        // The PDF is named after the class, so "Math" gives StudentPhotos_Math.pdf, and it must
        // not be empty.
        assertTrue(new File(photos.getExternalFilesDir(null), "PDF/StudentPhotos_Math.pdf").length() > 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(photos).getNextStartedActivity().getAction());

        shadowOf(photos).clickMenuItem(R.id.action_photo_picks);
        // The quiz is built from the intent the photo screen started, so whatever that intent
        // carries reaches the quiz.
        Intent quizIntent = shadowOf(photos).getNextStartedActivity();
        NameQuiz quiz = Robolectric.buildActivity(NameQuiz.class, quizIntent).setup().get();
        assertEquals(View.VISIBLE, quiz.nextButton.getVisibility());
        Set<String> shown = new HashSet<>();
        // Two rounds match the two students who have photos. Set equality below means both appear
        // and neither repeats, and Bob, who has no photo, never appears.
        for (int round = 0; round < 2; round++) {
            quiz.answerButton.performClick();
            shown.add(quiz.answerView.getText().toString());
            quiz.nextButton.performClick();
            // Pressing next clears the revealed answer before the following round.
            assertEquals("", quiz.answerView.getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Ann Lee", "Cy Fox")), shown);
    }
}
