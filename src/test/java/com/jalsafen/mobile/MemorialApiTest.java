/*
 * Tests MemorialApi's URL check and its failure paths against the local HTTPS server that Host
 * starts. It checks the message each failure gives the user and that failed downloads leave no
 * file named asset.
 */
package com.jalsafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemorialApiTest {
    @Test
    public void acceptsOnlyHttpsWithoutCredentials() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> MemorialApi.secureUrl("http://localhost/files/a.png"));
        assertThrows(IllegalArgumentException.class, () -> MemorialApi.secureUrl("https://user:pw@localhost/a.png"));
        // Host's address is https on localhost with no user info, so it passes.
        assertEquals("localhost", MemorialApi.secureUrl(Host.fileUrl("body.png")).getHost());
    }

    @Test
    public void failedRepliesAndDownloadsLeaveNothingBehind() throws Exception {
        File folder = Files.createTempDirectory("downloads").toFile();
        File target = new File(folder, "asset");
        assertEquals("Asset unavailable. Reopen AR to refresh it.", assertThrows(IllegalStateException.class,
                () -> MemorialApi.downloadAsset(Host.fileUrl("missing.png"), folder, "asset", 1 << 20)).getMessage());
        assertEquals("Asset is too large.", assertThrows(IllegalStateException.class,
                () -> MemorialApi.downloadAsset(Host.fileUrl("body.png"), folder, "asset", 100)).getMessage());
        // A download cancelled mid-way stops between chunks and removes the partial file.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class,
                () -> MemorialApi.downloadAsset(Host.fileUrl("speaking.mp4"), folder, "asset", 1 << 20));
        Thread.interrupted();
        // Checked after all three failed downloads into the same folder.
        assertFalse(target.exists());
        assertEquals("The memorial could not answer. Try again from the memorial page.", assertThrows(IllegalStateException.class,
                () -> MemorialApi.askQuestion(Host.baseUrl() + "/api/v1/memorials/00000000-0000-0000-0000-000000000000/ask", "Who?", null)).getMessage());
        assertEquals("Background removal failed. Try a clearer full-body photo of one person.", assertThrows(IllegalStateException.class,
                () -> MemorialApi.postForCutout(Host.baseUrl() + "/api/ar/quick-cutout", new byte[] {1, 2, 3})).getMessage());
    }
}
