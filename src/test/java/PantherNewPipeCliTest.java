/*
 * Runs the packaged jar as a separate process against a local HTTPS server and checks the JSON it
 * prints. startStandIn writes the pages and media files into one shared temporary folder, starts
 * YouTubeStandIn on it and reads the JVM flags it prints. run passes those flags, with an en_US
 * default locale, to every launch of the jar, checks the exit code and parses standard output as
 * one JSON object. The server must have printed its flags before any test runs, and stopStandIn
 * ends it after the last one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the packaged program as its users do, against stubs/YouTubeStandIn.java on pages written
// here.
class PantherNewPipeCliTest {
    /**
     * The JDK running the tests, so every child process uses the same runtime rather than whatever
     * java is on the PATH.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java")
            .toString();
    private static final String MEDIA = "https://rr1.googlevideo.com/videoplayback?id=";
    // G/ stands for the media host's /videoplayback URL; media named "missing" is not served.
    private static final String PAGE = """
            {"audio": [
             {"content": "G/a-en", "is_url": true, "format": "M4A", "codec": "mp4a.40.2",
              "bitrate": 128000, "track_type": "ORIGINAL"},
             {"content": "G/a-low", "is_url": true, "format": "M4A", "bitrate": 64000,
              "track_type": "ORIGINAL"},
             {"content": "G/a-webm", "is_url": true, "format": "WEBMA", "bitrate": 160000,
              "track_type": "ORIGINAL"},
             {"content": "G/a-dubbed", "is_url": true, "format": "M4A", "track_type": "DUBBED",
              "locale": "en"},
             {"content": "G/a-descriptive", "is_url": true, "format": "M4A",
              "track_type": "DESCRIPTIVE", "locale": "en"},
             {"content": "G/a-secondary", "is_url": true, "format": "M4A",
              "track_type": "SECONDARY", "locale": "en"},
             {"content": "G/a-named", "is_url": true, "format": "M4A", "track_type": "ORIGINAL",
              "track_name": "English (auto-dubbed)", "locale": "en"},
             {"content": "https://example.com/videoplayback?id=a-other", "is_url": true,
              "format": "M4A", "track_type": "ORIGINAL", "locale": "en"},
             {"content": "G/a-it", "is_url": true, "format": "M4A", "locale": "it"}],
             "video_only": [
             {"content": "G/v1080-missing", "is_url": true, "format": "MPEG_4", "codec": "avc1",
              "height": 1080},
             {"content": "G/v1080-vp9", "is_url": true, "format": "MPEG_4", "codec": "vp09",
              "height": 1080},
             {"content": "G/v1080-webm", "is_url": true, "format": "WEBM", "codec": "avc1",
              "height": 1080},
             {"content": "G/v1440", "is_url": true, "format": "MPEG_4", "codec": "avc1",
              "height": 1440},
             {"content": "G/v720", "is_url": true, "format": "MPEG_4", "codec": "avc1.4d401f",
              "resolution": "720p60"}],
             "video": [
             {"content": "G/p360", "is_url": true, "format": "MPEG_4", "height": 360},
             {"content": "G/p480-webm", "is_url": true, "format": "WEBM", "height": 480},
             {"content": "G/p720", "is_url": true, "format": "MPEG_4", "height": 720}],
             "subtitles": [
             {"content": "https://www.youtube.com/api/timedtext?lang=en", "is_url": true,
              "language": "en"},
             {"content": "https://www.youtube.com/api/timedtext?lang=en&kind=asr",
              "is_url": true, "language": "en"},
             {"content": "https://www.youtube.com/api/timedtext?lang=it", "is_url": true,
              "language": "it"}]}
            """.replace("G/", MEDIA);

    /**
     * Static, so JUnit creates it once for the class before startStandIn runs; every test reads
     * the same pages and media.
     */
    @TempDir
    static Path dir;
    private static Process standIn;
    /**
     * One JVM flag per element, split at the spaces of the single line the server prints.
     */
    private static List<String> settings;

    @BeforeAll
    static void startStandIn() throws Exception {
        Files.createDirectories(dir.resolve("media"));
        // Picks every id in PAGE, including a-other on example.com, which the hosts file does not
        // name; the subtitle URLs carry lang= rather than id= and get no file.
        Matcher media = Pattern.compile("id=([\\w-]+)").matcher(PAGE);
        while (media.find()) {
            // v1080-missing gets no file, so the server answers 404 for it.
            if (!media.group(1).contains("missing")) {
                Files.writeString(dir.resolve("media").resolve(media.group(1)), "media");
            }
        }
        // The file name is the video id: a request for /watch?v=videoPage01 is answered with
        // videoPage01.json. Every id used here has 11 characters.
        Files.writeString(dir.resolve("videoPage01.json"), PAGE);
        // The only stream is progressive, and its media, p-missing, is never written, so its one
        // URL gets 404.
        Files.writeString(dir.resolve("noPlayable1.json"), "{\"video\": [{\"content\": \"" + MEDIA
                + "p-missing\", \"is_url\": true, "
                + "\"format\": \"MPEG_4\", \"height\": 360}]}");
        // The same page, playable but for its size, over 8 MiB.
        Files.writeString(dir.resolve("oversized01.json"), "{\"padding\": \""
                + "x".repeat(8 * 1024 * 1024) + "\", " + PAGE.substring(1));
        // Started in source-file mode; stderr is inherited so that server failures show in the
        // test log, while stdout stays piped for the flags.
        standIn = new ProcessBuilder(JAVA, "stubs/YouTubeStandIn.java", dir.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the server prints, which it does only after server.start, so no
        // test can launch the jar before the port is listening.
        settings = List.of(new BufferedReader(new InputStreamReader(standIn.getInputStream()))
                .readLine().split(" "));
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    /**
     * Standard output is read to its end before waitFor, so a full pipe cannot stall the child;
     * the output doubles as the failure message when the exit code differs, and it must be one
     * JSON object for errors as well.
     */
    private static JSONObject run(int exitCode, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA, "-Duser.language=en",
                "-Duser.country=US"));
        command.addAll(settings);
        command.addAll(List.of("-jar", "target/panther-newpipe-cli.jar"));
        command.addAll(List.of(args));
        Process program = new ProcessBuilder(command).start();
        String output = new String(program.getInputStream().readAllBytes());
        assertEquals(exitCode, program.waitFor(), output);
        return new JSONObject(output);
    }

    /**
     * Collects the value of key from each object in array order; a missing key makes
     * JSONObject.get throw.
     */
    private static List<Object> column(JSONArray array, String key) {
        List<Object> values = new ArrayList<>();
        array.forEach(item -> values.add(((JSONObject) item).get(key)));
        return values;
    }

    /**
     * Worked from PAGE: v720 is expected even though v1440, v1080-missing (404), v1080-vp9 and
     * v1080-webm exist, and its label 720p60 is reported as 720p. p480-webm is not listed. a-en
     * (M4A, 128000) wins over a-low (64000) and a-webm (WEBMA). The two en subtitle entries yield
     * one caption.
     */
    @Test
    void resolvesFilteredOrderedAndProbedStreams() throws Exception {
        JSONObject result = run(0, "videoPage01");
        assertEquals(MEDIA + "v720", result.getString("playback_url"));
        assertEquals(MEDIA + "a-en", result.getString("audio_url"));
        assertEquals("720p", result.getString("resolution"));
        assertEquals(List.of(MEDIA + "v720", MEDIA + "p720", MEDIA + "p360"),
                column(result.getJSONArray("streams"), "playback_url"));
        assertEquals(List.of("en", "it"), column(result.getJSONArray("captions"), "language"));
        assertEquals(List.of("English", "Italian"),
                column(result.getJSONArray("captions"), "label"));
    }

    /**
     * a-it is the only audio entry with locale it, and the caption labels come out in Italian.
     */
    @Test
    void prefersTheChosenLanguage() throws Exception {
        JSONObject result = run(0, "videoPage01", "it", "IT");
        assertEquals(MEDIA + "a-it", result.getString("audio_url"));
        assertEquals(List.of("inglese", "italiano"),
                column(result.getJSONArray("captions"), "label"));
    }

    /**
     * Each malformed call exits with 2: a 3-character id, a fifth argument and the language e1.
     */
    @Test
    void rejectsMalformedCalls() throws Exception {
        assertEquals("invalid_video_id", run(2, "abc").getString("error"));
        assertEquals("invalid_video_id", run(2, "videoPage01", "en", "US", "x").getString("error"));
        assertEquals("invalid_locale", run(2, "videoPage01", "e1").getString("error"));
    }

    /**
     * unknownVide has no page, so /watch answers 404; noPlayable1 names only missing media;
     * oversized01 is over 8 MiB. All three exit with 1 and the same reason.
     */
    @Test
    void reportsFailedExtractions() throws Exception {
        for (String videoId : List.of("unknownVide", "noPlayable1", "oversized01")) {
            JSONObject error = run(1, videoId);
            assertEquals("local_extraction_unavailable", error.getString("error"));
            assertEquals("IOException", error.getString("reason"));
        }
    }
}
