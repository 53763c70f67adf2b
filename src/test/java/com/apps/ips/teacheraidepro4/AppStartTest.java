/*
 * Boots the app under Robolectric with native graphics and runs one activity through its start. It
 * can first start local Google servers and store their root URL in preferences. It then works out
 * which activity to start, builds its intent from system properties, takes the activity to resumed
 * and drains the main looper. Afterwards it walks the view tree for visible text, asserts that
 * some exists, prints it, and renders the window to a PNG file.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the program as a user would: the manifest's Application, then the launcher activity, or
 * the one named by -Dstart.activity=NAME with extras -Dstart.extras="key=s:text;scale=f:2.0;n=i:3;b=z:true"
 * (as am start's -e/--ef/--ei/--ez). Prints the screen's visible texts and writes a PNG of it.
 * -Dstart.google=true first starts the local Google servers (stubs/googleapis) and points the app at them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsAndShowsAScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof GlobalVar);
        // Boolean.getBoolean reads a system property, so the servers start only with
        // -Dstart.google=true; sent mail goes to target/mail under the working directory.
        if (Boolean.getBoolean("start.google")) {
            googleapis.LocalGoogleApis google = googleapis.LocalGoogleApis.start(new File("target/mail").getAbsoluteFile());
            // commit() writes synchronously, so the root URL is in the UserDB preferences before
            // the activity is built below.
            context.getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit().putString("googleApiRootUrl", google.rootUrl()).commit();
            System.out.println("Local Google servers at " + google.rootUrl() + ", sent mail in " + google.mailDir());
        }
        String name = System.getProperty("start.activity", "");
        // The base intent carries ACTION_MAIN; when no name is given, the package's launch intent
        // replaces it and its component supplies the class name, and any extras below go onto that
        // intent instead.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            assertNotNull(intent);
            name = intent.getComponent().getClassName();
        } else if (name.startsWith(".")) {
            name = context.getPackageName() + name;
        } else if (!name.contains(".")) {
            name = context.getPackageName() + "." + name;
        }
        // Each extra is key=T:value, split on ';'; an entry without '=' is skipped, including the
        // single empty string that splitting "" yields. For "scale=f:2.0" the key is "scale",
        // typed is "f:2.0" and value is "2.0", put as a float; any type letter other than f, i or
        // z puts the value as a String.
        for (String extra : System.getProperty("start.extras", "").split(";")) {
            if (!extra.contains("=")) {
                continue;
            }
            String key = extra.substring(0, extra.indexOf('='));
            String typed = extra.substring(extra.indexOf('=') + 1);
            String value = typed.substring(2);
            switch (typed.charAt(0)) {
                case 'f': intent.putExtra(key, Float.parseFloat(value)); break;
                case 'i': intent.putExtra(key, Integer.parseInt(value)); break;
                case 'z': intent.putExtra(key, Boolean.parseBoolean(value)); break;
                default: intent.putExtra(key, value);
            }
        }
        // Class.forName throws ClassNotFoundException for a name that does not resolve, which
        // fails the test.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // setup() takes the activity through create, start, post-create, resume and visible;
        // idling the main looper then runs work those callbacks posted, so the texts read below
        // include it.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        assertTrue("the screen shows no text", texts.length() > 0);
        // peekNextStartedActivity reports, without consuming it, an intent the screen launched
        // while starting.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("Screen " + cls.getSimpleName() + (activity.isFinishing() ? " (finishing)" : "")
                + (next != null ? " (started " + next.getComponent() + ")" : "") + ":\n" + texts);

        // Measuring and laying out at exactly 1080x1920 fixes the size the view tree is drawn at,
        // matching the bitmap; NATIVE graphics mode makes the draw produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // -Dstart.png overrides the output path; by default the file is named after the activity's
        // simple class name.
        File png = new File(System.getProperty("start.png", "target/screenshots/" + cls.getSimpleName() + ".png"));
        // Parent folders are made first because FileOutputStream does not create them.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Appends each non-empty TextView text, indented two spaces and one per line, in depth-first
     * order; a view that is not VISIBLE is skipped together with its whole subtree. Buttons and
     * EditTexts extend TextView, so their texts are included too.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
