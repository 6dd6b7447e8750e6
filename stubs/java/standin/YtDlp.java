// Stand-in for yt-dlp (stubs/bin/yt-dlp runs it): answers the two calls the mod makes, from
// stubs/catalogue.tsv, with http://127.0.0.1 URLs of the media served by StandInServer.
//   yt-dlp ytsearchN:<query> ... --print "%(id)s|||%(title)s|||%(channel)s|||%(duration_string)s"
//   yt-dlp -g -f <format> ... https://www.youtube.com/watch?v=<id>
package standin;

import java.util.List;

public final class YtDlp {
    public static void main(String[] args) throws Exception {
        Catalogue cat = new Catalogue();
        List<String> a = List.of(args);
        String base = "http://127.0.0.1:" + Catalogue.PORT + "/media/";
        if (a.contains("-g")) {
            String url = a.get(a.size() - 1);
            Catalogue.Video v = cat.video(url.substring(url.indexOf("v=") + 2));
            if (v == null) {
                System.err.println("ERROR: [youtube] " + url + ": Video unavailable");
                System.exit(1);
            }
            // A bestaudio format on a video not marked audio-only still yields the video file,
            // unlike yt-dlp.
            boolean audio = a.get(a.indexOf("-f") + 1).startsWith("bestaudio") && v.audioOnly();
            System.out.println(base + (audio ? "audio_" + v.id() + ".m4a" : "video_" + v.id() + ".mp4"));
            return;
        }
        String search = a.stream().filter(s -> s.startsWith("ytsearch")).findFirst().orElse(null);
        if (search == null) {
            System.err.println("ERROR: the stand-in only answers ytsearchN: and -g");
            System.exit(2);
        }
        int max = Integer.parseInt(search.substring(8, search.indexOf(':')));
        String query = search.substring(search.indexOf(':') + 1);
        String template = a.contains("--print") ? a.get(a.indexOf("--print") + 1) : "%(title)s";
        int n = 0;
        for (Catalogue.Video v : cat.videos) {
            if (n >= max || !Catalogue.matches(query, v.title(), v.channel())) continue;
            n++;
            // Always minutes:seconds: 3725 seconds prints 62:05, where yt-dlp's duration_string
            // gives 1:02:05.
            System.out.println(template.replace("%(id)s", v.id()).replace("%(title)s", v.title())
                    .replace("%(channel)s", v.channel())
                    .replace("%(duration_string)s", v.seconds() / 60 + ":" + String.format("%02d", v.seconds() % 60)));
        }
    }
}
