/*
 * Downloads from a local HTTPS server whose port stubs/port holds. One test checks that update.bin
 * arrives identical to stubs/files/update.bin. The other checks that a missing file makes
 * download() throw IllegalStateException mentioning 404.
 */
package es.zensavia.transport.updater.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the update-server stand-in that stubs/server.sh starts. */
class PartialDownloadTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards.
     */
    @TempDir
    Path dir;

    private static URL stub(String name) throws Exception {
        // The port file is read on each call and trimmed of its trailing newline, so it must exist
        // before any test runs.
        return new URL("https://localhost:" + Files.readString(Path.of("stubs/port")).trim() + "/" + name);
    }

    @Test
    void updateFileArrivesByteForByte() throws Exception {
        File target = dir.resolve("update.bin").toFile();
        new PartialDownload(stub("update.bin"), target).download();
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/files/update.bin")), Files.readAllBytes(target.toPath()));
    }

    @Test
    void missingFileEndsInNotFound() throws Exception {
        PartialDownload download = new PartialDownload(stub("missing.bin"), dir.resolve("missing.bin").toFile());
        IllegalStateException thrown = assertThrows(IllegalStateException.class, download::download);
        // The message doubles as the failure text, so an unexpected status shows up in the report.
        assertTrue(thrown.getMessage().contains("404"), thrown.getMessage());
    }
}
