/*
 * Drives the categories-and-weighting screen to add one category. The floating button opens a
 * dialog, the test fills its two text fields and confirms, then checks that Firebase holds the
 * title and weight under the class and that GlobalVar's class model holds the weight too. The
 * static find helper collects views of a type by walking the tree, and GradeScaleTest reuses it.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import models.ProductInfo;

@RunWith(RobolectricTestRunner.class)
public class CategoriesAndWeightingNewTest {
    @Test
    public void addsWeightedCategory() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        GlobalVar.classList = new ArrayList<>();
        GlobalVar.classList.add(new ProductInfo("class1", "Math"));
        // Both flags are set on the selected class before the activity is built, so they are in
        // place when it starts.
        GlobalVar.classList.get(0).categoryEnabled = true;
        GlobalVar.classList.get(0).weightingEnabled = true;
        GlobalVar.currentClass.selectedIndex = 0;

        // as the main screen's weighting menu item sends it
        Intent intent = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone");
        CategoriesAndWeightingNew activity = Robolectric.buildActivity(CategoriesAndWeightingNew.class, intent).setup().get();
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), FloatingActionButton.class, found);
        // The first FloatingActionButton in tree order is clicked; the test relies on it being the
        // one that opens the add dialog.
        found.get(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        found.clear();
        // The dialog's EditTexts are taken in tree order: the first gets the title, the second the
        // weight.
        find(dialog.getWindow().getDecorView(), EditText.class, found);
        ((EditText) found.get(0)).setText("Tests");
        ((EditText) found.get(1)).setText("40");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs posted main-looper work before the database is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The category's key is generated, so the first child under
        // users/<uid>/classList/class1/categories is taken.
        DataSnapshot cats = FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().getUid() + "/classList/class1/categories").get().getResult();
        DataSnapshot cat = cats.getChildren().iterator().next();
        assertEquals("Tests", cat.child("title").getValue());
        // Firebase returns whole numbers as Long, so the typed "40" is compared as 40L, while the
        // in-memory model holds a double.
        assertEquals(40L, cat.child("weighting").getValue());
        assertEquals(40.0, GlobalVar.classList.get(0).categories.get(0).weighting, 0);
    }

    /**
     * Depth-first, adding a view before its children, so out lists matches in layout order; a
     * matching parent is kept and its children are still searched.
     */
    static void find(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
    }
}
