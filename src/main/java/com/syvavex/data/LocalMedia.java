package com.syvavex.data;

import java.util.List;
import java.util.Locale;

/**
 * A media file from the game's syvavex/media folder. The kind is decided by the extension, among
 * the formats ffmpeg plays.
 */
public class LocalMedia {
    private static final List<String> AUDIO = List.of("mp3", "wav", "ogg", "flac", "m4a", "aac", "opus");
    private static final List<String> VIDEO = List.of("mp4", "mkv", "webm", "avi", "mov");

    public final String name, path;
    public final boolean isVideo;

    public LocalMedia(String name, String path, boolean isVideo) {
        this.name = name; this.path = path; this.isVideo = isVideo;
    }

    public static boolean isAudioFile(String fileName) { return AUDIO.contains(ext(fileName)); }
    public static boolean isVideoFile(String fileName) { return VIDEO.contains(ext(fileName)); }

    /**
     * The extension is the text after the last dot, lower-cased with Locale.ROOT. A name without a
     * dot yields "", which matches neither list.
     */
    private static String ext(String fileName) {
        int i = fileName.lastIndexOf('.');
        return i < 0 ? "" : fileName.substring(i + 1).toLowerCase(Locale.ROOT);
    }
}
