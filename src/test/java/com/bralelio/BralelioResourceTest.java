/*
 * Tests resources against the shared stub back end. Content is uploaded and read back through both
 * the blocking and the callback forms, its URI is located, and it is removed, after which a read
 * must fail at the download location step with 404. A second test asks the back end directly which
 * content type a file upload was stored under: the type of the name's extension, or
 * application/octet-stream when the name has none. A third checks that removing an absent
 * resource, and uploading as a user the back end does not know, both throw.
 */
package com.bralelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralelio.exception.BralelioException;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BralelioResourceTest {

    /**
     * Opens the resource through the callback form and reads it whole; the try closes the stream
     * before the bytes are returned.
     */
    private static byte[] read(BralelioResource resource) throws Throwable {
        Backend.Outcome<InputStream> opened = new Backend.Outcome<InputStream>();
        resource.openRawResource(opened);
        try (InputStream in = opened.get()) {
            return in.readAllBytes();
        }
    }

    /** The content type that the back end keeps the resource under. */
    private static String storedType(BralelioResource resource) throws Throwable {
        // Sends a GET to the resource URI with the app key and secret as Basic credentials, not
        // the current user's, and returns the Content-Type header of the answer.
        HttpURLConnection connection = (HttpURLConnection) new URL(resource.getUriForResource()).openConnection();
        String app = Backend.APP_KEY + ":" + Backend.APP_SECRET;
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(app.getBytes(StandardCharsets.UTF_8)));
        return connection.getContentType();
    }

    @Test
    public void uploadsReadsLocatesAndRemovesAResource() throws Throwable {
        KCSClient client = Backend.client();
        // A random name keeps runs from seeing each other's content on the shared back end.
        BralelioResource resource = client.resource("notes-" + UUID.randomUUID() + ".txt");
        resource.upload("first".getBytes(StandardCharsets.UTF_8));
        try (InputStream in = resource.openRawResource()) {
            assertEquals("first", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Backend.Outcome<Void> uploaded = new Backend.Outcome<Void>();
        // Uploading again under the same name replaces the content, which read then checks.
        resource.upload("second".getBytes(StandardCharsets.UTF_8), uploaded);
        uploaded.get();
        assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), read(resource));

        Backend.Outcome<String> uri = new Backend.Outcome<String>();
        resource.getUriForResource(uri);
        // The URI is also the assert message, so a mismatch shows what came back.
        assertTrue(uri.get(), uri.get().startsWith(client.httpsHostPortUrl()));

        Backend.Outcome<Void> removed = new Backend.Outcome<Void>();
        resource.remove(removed);
        removed.get();
        try {
            resource.openRawResource();
            fail("a removed resource must not be read");
        } catch (BralelioException e) {
            // The failure comes from the download location step, and its message starts with that
            // step's name and the status.
            assertTrue(e.getMessage(), e.getMessage().startsWith("download-loc: 404"));
        }
    }

    @Test
    public void aFileGoesUpWithTheContentTypeOfTheResourceName() throws Throwable {
        KCSClient client = Backend.client();
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        BralelioResource named = client.asset("photo-" + UUID.randomUUID() + ".png");
        named.upload(file);
        assertArrayEquals(new byte[] {1, 2, 3}, read(named));
        // The .png extension gives image/png; the bare name below has no extension and so is
        // stored as application/octet-stream.
        assertEquals("image/png", storedType(named));

        BralelioResource bare = client.asset("photo-" + UUID.randomUUID());
        Backend.Outcome<Void> uploaded = new Backend.Outcome<Void>();
        bare.upload(file, uploaded);
        uploaded.get();
        assertEquals("application/octet-stream", storedType(bare));
    }

    @Test
    public void aRefusedLocationOrRemovalThrows() throws Throwable {
        KCSClient client = Backend.client();
        BralelioResource missing = client.resource("missing-" + UUID.randomUUID());
        try {
            // Nothing was uploaded under this name, so the removal must fail with 404.
            missing.remove();
            fail("the location must refuse to remove what it does not hold");
        } catch (BralelioException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }

        BralelioUser stranger = Backend.stranger(client);
        BralelioUser before = client.getCurrentUser();
        // The current user is swapped for one the back end refuses, and restored in finally so
        // later tests keep the shared client's user.
        client.setCurrentUser(stranger);
        try {
            missing.upload(new byte[] {1});
            fail("a refused location request must throw");
        } catch (BralelioException e) {
            // The refusal is reported at the upload location step, with status 401.
            assertTrue(e.getMessage(), e.getMessage().startsWith("upload-loc: 401"));
        } finally {
            client.setCurrentUser(before);
        }
    }
}
