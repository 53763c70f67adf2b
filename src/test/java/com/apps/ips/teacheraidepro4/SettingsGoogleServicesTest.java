/*
 * Runs the Google Services settings screen against a local server started by LocalGoogle. Tapping
 * the Gmail status is expected to send a test message, and tapping the Drive status to sync
 * photos. Both actions run in the background, so the tests poll with LocalGoogle.waitFor instead
 * of idling the looper. The server is stopped after each test.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import googleapis.LocalGoogleApis;

/** The Gmail test message and the photo sync from Drive, through the local Google servers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsGoogleServicesTest {
    private final Intent extras = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone");
    /**
     * Set within each test, and null if that test failed before starting it, hence the null check
     * when stopping.
     */
    private LocalGoogleApis server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void gmailTestMessageIsSentToTheAccountsOwnAddress() throws Exception {
        server = LocalGoogle.start();
        SettingsGoogleServices screen = Robolectric.buildActivity(SettingsGoogleServices.class, extras).setup().get();
        screen.gmailStatusView.performClick();
        // list() returns null until the mail folder exists, so the wait checks for null before
        // counting. It waits for exactly one message.
        LocalGoogle.waitFor(() -> server.mailDir().list() != null && server.mailDir().list().length == 1);

        String mail = new String(Files.readAllBytes(server.mailDir().listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(mail, mail.contains("To: teacher@localhost"));
        assertTrue(mail, mail.contains("Subject: " + screen.getString(R.string.code_report_message_1)));
    }

    @Test
    public void photoSyncMakesTheDriveFolderThenDownloadsItsPhotos() throws Exception {
        server = LocalGoogle.start();
        // A Drive client aimed at the same local server lets the test see and add files as the app
        // does.
        Drive drive = LocalGoogle.drive(server);
        SettingsGoogleServices screen = Robolectric.buildActivity(SettingsGoogleServices.class, extras).setup().get();
        // first sync: no folder on Drive yet
        screen.driveStatusView.performClick();
        // Matches folders by name and by the Drive folder MIME type.
        String folderQuery = "name = 'Student Photos' and mimeType = 'application/vnd.google-apps.folder'";
        // Waits until the first sync has created the folder on the server.
        LocalGoogle.waitFor(() -> !list(drive, folderQuery).getFiles().isEmpty());
        String folderId = list(drive, folderQuery).getFiles().get(0).getId();

        // The bytes are arbitrary, because only the exact round trip is compared.
        byte[] photo = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
        // Uploads the photo into the synced folder, so the second sync has something to download.
        drive.files().create(new com.google.api.services.drive.model.File().setName("s1.jpg")
                .setParents(Collections.singletonList(folderId)), new ByteArrayContent("image/jpeg", photo)).execute();
        screen.driveStatusView.performClick();
        File local = new File(screen.getExternalFilesDir(null), "Photos/s1.jpg");
        // Waits until the full length has arrived, then compares the bytes themselves.
        LocalGoogle.waitFor(() -> local.length() == photo.length);
        assertArrayEquals(photo, Files.readAllBytes(local.toPath()));
    }

    /**
     * Searches only the app data space. Any IOException is wrapped unchecked, so the call can run
     * inside a waitFor lambda.
     */
    static FileList list(Drive drive, String q) {
        try {
            return drive.files().list().setQ(q).setSpaces("appDataFolder").setFields("files(id, name, size)").execute();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
