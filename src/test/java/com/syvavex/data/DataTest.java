/*
 * Checks the station list that RadioData loads, including its caching, bitrate spread and field
 * rules, and LocalMedia's extension tests for audio and video file names.
 */
package com.syvavex.data;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The bundled station list and the media-file rules. */
class DataTest {
    @Test
    void theBundledStationsLoadWithPlayableUrlsAcrossEveryBitrateBand() {
        List<RadioStation> all = RadioData.loadStations();
        assertTrue(all.size() >= 12);
        // A second call must return the very same list object, so the data is loaded once and
        // cached.
        assertSame(all, RadioData.loadStations());
        // Five inclusive bands in kbps; for example, 128 falls in band 1 (65 to 128) and 320 in
        // band 3, and each band must hold at least one station.
        int[] lo = {0, 65, 129, 193, 321}, hi = {64, 128, 192, 320, 999999};
        for (int b = 0; b < lo.length; b++) {
            // A copy of b, because the lambda needs an effectively final variable.
            int band = b;
            assertTrue(all.stream().anyMatch(s -> s.bitrate >= lo[band] && s.bitrate <= hi[band]), "band " + b);
        }
        for (RadioStation s : all) {
            assertTrue(s.url.startsWith("http://") || s.url.startsWith("https://"), s.name);
            assertFalse(s.uuid.isEmpty() || s.name.isEmpty() || s.country.isEmpty() || s.language.isEmpty() || s.codec.isEmpty(), s.name);
        }
        assertTrue(all.stream().map(s -> s.country).distinct().count() >= 4);
        assertTrue(all.stream().map(s -> s.codec).distinct().count() >= 3);
    }

    @Test
    void mediaFilesAreToldApartByExtensionInAnyCase() {
        assertTrue(LocalMedia.isAudioFile("a.MP3"));
        assertTrue(LocalMedia.isAudioFile("b.opus"));
        assertFalse(LocalMedia.isVideoFile("a.mp3"));
        assertTrue(LocalMedia.isVideoFile("clip.Mkv"));
        assertFalse(LocalMedia.isAudioFile("clip.mov"));
        assertFalse(LocalMedia.isAudioFile("notes.txt"));
        // A bare extension with no name in front of it is not a video file.
        assertFalse(LocalMedia.isVideoFile("mp4"));
        // Only the last extension counts, so the final .zip makes this not audio.
        assertFalse(LocalMedia.isAudioFile("archive.mp3.zip"));
    }
}
