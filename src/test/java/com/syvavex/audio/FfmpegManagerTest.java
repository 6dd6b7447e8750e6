/*
 * Checks how FfmpegManager finds and fetches its binaries: an executable placed in the libs dir
 * under the game dir wins over PATH, and ffplay is only looked up, never resolved into the temp
 * dir. The download path runs in a child JVM started by runWithoutFfmpeg, with PATH pointing
 * nowhere and the parent's hosts file and trust store passed on. In that child, main runs
 * ensureAsync and prints one pipe-separated line, which the parent splits into fields. The failing
 * and the served runs share one temp dir, so the second run starts from whatever the first left.
 */
package com.syvavex.audio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.*;

/** FfmpegManager: the libs dir before PATH; the download, failed and served. */
class FfmpegManagerTest {
    @Test
    void theLibsDirComesBeforePathAndFfplayIsOnlyLookedUp() throws Exception {
        Path dir = Files.createTempDirectory("syvavex-ff");
        new Minecraft(dir.toFile(), null);
        Path mine = dir.resolve("config/syvavex/libs/ffmpeg");
        Files.createDirectories(mine.getParent());
        // A shell script that exits 0, written without the execute bit; the asserts below expect
        // findOrDownload to return exactly this path and to leave the file executable.
        Files.writeString(mine, "#!/bin/sh\nexit 0\n");
        assertEquals(mine.toString(), FfmpegManager.findOrDownload("ffmpeg"));
        assertTrue(Files.isExecutable(mine));
        assertTrue(FfmpegManager.isReady());
        String ffplay = FfmpegManager.findOrDownload("ffplay");
        // ffplay may be null or found elsewhere, but it must not land under the temp dir, so it
        // was not downloaded.
        assertTrue(ffplay == null || !ffplay.startsWith(dir.toString()));
    }

    /** Runs the start's ensureAsync in a JVM whose PATH holds no ffmpeg; prints what it saw. */
    public static void main(String[] args) throws Exception {
        new Minecraft(Path.of(args[0]).toFile(), null);
        CountDownLatch done = new CountDownLatch(1);
        String[] outcome = {"none"};
        // Each callback records its outcome and then releases the latch, so whichever of ready or
        // fail fires first ends the wait.
        FfmpegManager.ensureAsync(() -> { outcome[0] = "ready"; done.countDown(); }, () -> { outcome[0] = "fail"; done.countDown(); });
        // A timeout leaves the outcome as none, and the parent's assertions then report it.
        done.await(60, TimeUnit.SECONDS);
        // The parent reads only the last stdout line, so this must stay the final print and keep
        // the outcome|ready|status order.
        System.out.println(outcome[0] + "|" + FfmpegManager.isReady() + "|" + FfmpegManager.status);
    }

    /**
     * Starts main in a fresh JVM on the same class path. It forwards the hosts file and trust
     * store so name lookups and TLS trust match this JVM, and returns the three fields of the
     * child's last output line.
     */
    static String[] runWithoutFfmpeg(Path dir) throws Exception {
        ProcessBuilder p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=changeit",
                "-cp", System.getProperty("java.class.path"), FfmpegManagerTest.class.getName(), dir.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).redirectOutput(ProcessBuilder.Redirect.PIPE);
        // PATH holds no real directory, so ffmpeg cannot be found there and the download branch
        // has to run.
        p.environment().put("PATH", "/nonexistent");
        // stderr is discarded, so only printed lines arrive here; readAllBytes blocks until the
        // child closes stdout.
        String out = new String(p.start().getInputStream().readAllBytes()).trim();
        // With a single line, lastIndexOf gives -1 and the +1 takes the whole string.
        String last = out.substring(out.lastIndexOf('\n') + 1);
        return last.split("\\|");
    }

    @Test
    void aMissingFfmpegIsDownloadedOrTheFailureIsReported() throws Exception {
        Path dir = Files.createTempDirectory("syvavex-ff");
        String[] failed = runWithoutFfmpeg(dir);
        // With no server running, the download fails: the fail callback runs, isReady is false,
        // and the status carries the error prefix.
        assertEquals("fail", failed[0]);
        assertEquals("false", failed[1]);
        assertTrue(failed[2].startsWith("Erro ffmpeg: "), failed[2]);

        StandInServer server = new StandInServer(List.of(), 0);
        try {
            String[] ok = runWithoutFfmpeg(dir);
            // Same dir, now with a server up: the child downloads ffmpeg into the libs dir and
            // reports ready.
            assertEquals(List.of("ready", "true", "ffmpeg pronto!"), List.of(ok));
            Path ffmpeg = dir.resolve("config/syvavex/libs/ffmpeg");
            assertTrue(Files.isExecutable(ffmpeg));
            // The downloaded file must actually run and exit 0 on -version, not merely exist.
            assertEquals(0, new ProcessBuilder(ffmpeg.toString(), "-version").start().waitFor());
        } finally {
            server.stop();
        }
    }
}
