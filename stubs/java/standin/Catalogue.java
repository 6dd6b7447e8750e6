// Stand-in data for the servers that can't be reached here (YouTube, iTunes, internet radio):
// reads stubs/catalogue.tsv; the media themselves are made by stubs/setup.sh under stubs/run/.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Catalogue {
    public record Video(String id, String title, String channel, int seconds, boolean audioOnly) {}
    public record Podcast(String id, String name, String artist, List<Episode> episodes) {}
    public record Episode(String title, String file) {}

    /** The loopback port of the stand-in server's plain HTTP side; SYVAVEX_STANDIN_PORT changes it. */
    public static final int PORT = Integer.parseInt(System.getenv().getOrDefault("SYVAVEX_STANDIN_PORT", "8642"));

    public final Path stubs;
    public final List<Video> videos = new ArrayList<>();
    public final List<Podcast> podcasts = new ArrayList<>();

    /** stubs/ is found from where the stand-in classes were loaded (target/classes). */
    public Catalogue() throws Exception {
        Path classes = Path.of(Catalogue.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        stubs = classes.getParent().getParent().resolve("stubs");
        for (String line : Files.readAllLines(stubs.resolve("catalogue.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] f = line.split("\t");
            switch (f[0]) {
                case "video" -> videos.add(new Video(f[1], f[2], f[3], Integer.parseInt(f[4]), f[6].equals("yes")));
                case "podcast" -> podcasts.add(new Podcast(f[1], f[2], f[3], new ArrayList<>()));
                case "episode" -> {
                    Podcast p = podcast(f[1]);
                    p.episodes().add(new Episode(f[2], "ep_" + p.id() + "_" + (p.episodes().size() + 1) + ".mp3"));
                }
                default -> { }
            }
        }
    }

    public Path media(String file) { return stubs.resolve("run").resolve("media").resolve(file); }

    public Video video(String id) {
        return videos.stream().filter(v -> v.id().equals(id)).findFirst().orElse(null);
    }

    public Podcast podcast(String id) {
        return podcasts.stream().filter(p -> p.id().equals(id)).findFirst().orElse(null);
    }

    /** True when every word of the query stands in one of the texts (case-insensitive). */
    public static boolean matches(String query, String... texts) {
        String hay = String.join(" ", texts).toLowerCase(Locale.ROOT);
        return Arrays.stream(query.toLowerCase(Locale.ROOT).split("\\s+")).allMatch(hay::contains);
    }
}
