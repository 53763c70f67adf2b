package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInHubActivity;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.gmail.GmailScopes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import googleapis.LocalGoogleApis;

/** The local Google servers (stubs/googleapis/LocalGoogleApis) for tests; stop() them when done. */
final class LocalGoogle {
    private LocalGoogle() {
    }

    /** Starts the server (mail under the app's cache dir), puts its root URL in UserDB googleApiRootUrl,
        and signs the stand-in Google account in with every scope the app asks for (gmail.send,
        drive.appdata, the 8 Classroom scopes in TeacherAidePro's CLASSROOM_SCOPES) by running the
        sign-in stand-in's SignInHubActivity as GoogleSignIn.requestPermissions/getSignInIntent would. */
    static LocalGoogleApis start() {
        Context app = RuntimeEnvironment.getApplication();
        LocalGoogleApis server;
        try {
            server = LocalGoogleApis.start(new File(app.getCacheDir(), "mail"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        app.getSharedPreferences("UserDB", Context.MODE_PRIVATE).edit()
                .putString("googleApiRootUrl", server.rootUrl()).commit();
        GoogleSignInOptions.Builder options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestScopes(new Scope(GmailScopes.GMAIL_SEND), new Scope(DriveScopes.DRIVE_APPDATA));
        for (String scope : TeacherAidePro.CLASSROOM_SCOPES) {
            options.requestScopes(new Scope(scope));
        }
        Intent signIn = GoogleSignIn.getClient(app, options.build()).getSignInIntent();
        Robolectric.buildActivity(SignInHubActivity.class, signIn).create();
        return server;
    }

    /** A real Classroom / Drive client at the server, for setting up courses and reading results. */
    static Classroom classroom(LocalGoogleApis server) {
        return new Classroom.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(server.rootUrl()).setApplicationName("test").build();
    }

    static Drive drive(LocalGoogleApis server) {
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(server.rootUrl()).setApplicationName("test").build();
    }

    /** Runs the main looper until done holds (at most 30 s), while the app's network work runs on its threads. */
    static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the last progress dialog, the app's sign of a running network task, has closed. */
    static void waitForTask() {
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }
}
