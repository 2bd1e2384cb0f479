/*
 * Resolves one video id, given on the command line, into a single JSON object of playable stream
 * URLs and caption tracks printed on standard output. main checks the id and the optional language
 * and region arguments, sets the default locale, and runs resolve on a daemon thread with a
 * 55-second limit. resolve sets up the NewPipe extractor with an OkHttp-backed downloader, filters
 * and ranks the audio and video streams, and probes candidates with small GET requests until one
 * answers. All network traffic from the extractor and the probes goes through one shared client.
 * Failures become a JSON error object and a non-zero exit status.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.AudioTrackType;
import org.schabi.newpipe.extractor.stream.Stream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.SubtitlesStream;
import org.schabi.newpipe.extractor.stream.VideoStream;

public final class PantherNewPipeCli {
    /**
     * Sent on every probe, and on extractor requests that carry no User-Agent of their own.
     */
    private static final String AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:140.0) Gecko/20100101 Firefox/140.0";

    /**
     * Shared by the extractor downloader and by playable; main cancels its calls through the
     * dispatcher once the result is printed. Redirects are followed, including between http and
     * https, so the final URL of a response can differ from the one requested.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .dns(hostname -> {
                // Prefer IPv4 addresses, but fall back to the complete system
                // lookup when none are published for a hostname.
                List<InetAddress> all = Dns.SYSTEM.lookup(hostname);
                List<InetAddress> ipv4 = new ArrayList<>();
                for (InetAddress address : all) {
                    if (address instanceof Inet4Address) ipv4.add(address);
                }
                return ipv4.isEmpty() ? all : ipv4;
            })
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    /**
     * Adapts the extractor's Downloader contract to the shared OkHttp client. Each call is
     * synchronous and returns the whole body as a string.
     */
    private static final class AndroidDownloader extends Downloader {
        @Override
        public org.schabi.newpipe.extractor.downloader.Response execute(
                org.schabi.newpipe.extractor.downloader.Request request) throws IOException {
            byte[] payload = request.dataToSend();
            // OkHttp rejects a null body for these methods, so an empty one is supplied when the
            // extractor sends no data. GET and the other methods get a null body.
            boolean emptyBodyMethod = Set.of("POST", "PUT", "PATCH")
                    .contains(request.httpMethod().toUpperCase(Locale.ROOT));
            RequestBody body = payload != null
                    ? RequestBody.create(payload, null)
                    : (emptyBodyMethod ? RequestBody.create(new byte[0], null) : null);

            Request.Builder builder = new Request.Builder()
                    .url(request.url())
                    .method(request.httpMethod(), body);

            // The name check ignores case, so an extractor header written as "user-agent" stops
            // the default from being added.
            if (request.headers().keySet().stream()
                    .noneMatch(header -> header.equalsIgnoreCase("User-Agent"))) {
                builder.header("User-Agent", AGENT);
            }
            // Removing the name first makes the extractor's values replace any earlier header of
            // that name. Adding each value in turn keeps multi-valued headers intact.
            request.headers().forEach((name, values) -> {
                builder.removeHeader(name);
                for (String value : values) builder.addHeader(name, value);
            });

            try (Response response = HTTP.newCall(builder.build()).execute()) {
                ResponseBody responseBody = response.body();
                // request(n) returns true only if n bytes can be buffered. With n = 8 MiB + 1 =
                // 8388609, that means the body is larger than 8 MiB, and it is rejected before
                // being read as a string.
                if (responseBody != null && responseBody.source().request(8L * 1024L * 1024L + 1)) {
                    throw new IOException("metadata_size_limit");
                }
                return new org.schabi.newpipe.extractor.downloader.Response(
                        response.code(),
                        response.message(),
                        response.headers().toMultimap(),
                        responseBody == null ? "" : responseBody.string(),
                        response.request().url().toString());
            }
        }
    }

    /**
     * Prefers the stream's numeric height. Otherwise it takes the first 3- or 4-digit number
     * before "p" in the resolution label, so "720p60" gives 720. It returns 0 when neither is
     * present, and callers treat 0 as unusable.
     */
    private static int height(VideoStream stream) {
        if (stream.getHeight() > 0) return stream.getHeight();
        Matcher match = Pattern.compile("(\\d{3,4})p", Pattern.CASE_INSENSITIVE)
                .matcher(stream.getResolution());
        return match.find() ? Integer.parseInt(match.group(1)) : 0;
    }

    /**
     * Accepts only https URLs on a subdomain of googlevideo.com with path /videoplayback, no user
     * info, no explicit port and no fragment. The bare domain fails the endsWith check. Malformed
     * input makes URI.create throw, and that is reported as false.
     */
    private static boolean mediaUrl(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            return "https".equals(uri.getScheme())
                    && host != null && host.endsWith(".googlevideo.com")
                    && uri.getRawUserInfo() == null && uri.getPort() == -1
                    && uri.getFragment() == null && "/videoplayback".equals(uri.getPath());
        } catch (RuntimeException unused) {
            return false;
        }
    }

    private static boolean captionUrl(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equals(uri.getScheme())
                    && "www.youtube.com".equals(uri.getHost())
                    && "/api/timedtext".equals(uri.getPath())
                    && uri.getRawUserInfo() == null && uri.getPort() == -1
                    && uri.getFragment() == null;
        } catch (RuntimeException unused) {
            return false;
        }
    }

    /**
     * Keeps direct-URL tracks that pass mediaUrl and are not dubbed, descriptive or secondary.
     * Track names are also lowercased and matched against dubbing and description phrases. The
     * dots in the pattern match any character, so both "auto-dubbed" and "auto dubbed" are
     * excluded. A missing name becomes "" and passes.
     */
    private static boolean eligibleAudio(AudioStream stream) {
        AudioTrackType type = stream.getAudioTrackType();
        String name = Objects.toString(stream.getAudioTrackName(), "").toLowerCase(Locale.ROOT);
        return stream.isUrl()
                && mediaUrl(stream.getContent())
                && type != AudioTrackType.DUBBED
                && type != AudioTrackType.DESCRIPTIVE
                && type != AudioTrackType.SECONDARY
                && !name.matches(".*(?:music and effects|music & effects|audio description|"
                + "descriptive|auto.dubbed|automatically dubbed|automatic dubbing|"
                + "doppiaggio automatico|doppiato automaticamente|auto-doppiato|"
                + "doblaje automatico|doblado automaticamente|doublage automatique|"
                + "automatisch synchronisiert|automatische synchronisierung|ai.dubbed).*");
    }

    /**
     * Lower ranks sort first. 0 means the track language matches the default locale's language, 1
     * means an original track, 2 means an unknown type and 3 means any other track.
     */
    private static int audioLanguageRank(AudioStream stream) {
        if (stream.getAudioLocale() != null
                && stream.getAudioLocale().getLanguage()
                .equals(Locale.getDefault().getLanguage())) return 0;
        if (stream.getAudioTrackType() == AudioTrackType.ORIGINAL) return 1;
        return stream.getAudioTrackType() == null ? 2 : 3;
    }

    /**
     * GET request with identity encoding so the first bytes are raw media. The call-wide timeout
     * caps the whole probe at 6 seconds. A URL counts as playable only if it returns a success
     * code and a first read of up to 1024 bytes yields data. Network errors count as not playable.
     */
    private static boolean playable(String url) {
        if (!mediaUrl(url)) return false;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .header("User-Agent", AGENT)
                    .header("Accept-Encoding", "identity")
                    .build();
            Call call = HTTP.newCall(request);
            call.timeout().timeout(6, TimeUnit.SECONDS);
            try (Response response = call.execute()) {
                return response.isSuccessful() && response.body() != null
                        && response.body().byteStream().read(new byte[1024]) > 0;
            }
        } catch (IOException unused) {
            return false;
        }
    }

    /**
     * Adds the codec to the format's MIME type when one is known. For example, "video/mp4" with
     * codec "avc1.4d401f" becomes video/mp4; codecs="avc1.4d401f". Any stream that is not a
     * VideoStream is cast to AudioStream.
     */
    private static String mime(Stream stream) {
        String base = stream.getFormat().getMimeType();
        String codec = stream instanceof VideoStream
                ? ((VideoStream) stream).getCodec() : ((AudioStream) stream).getCodec();
        return codec == null || codec.isBlank() ? base : base + "; codecs=\"" + codec + "\"";
    }

    private static JSONObject resolve(String videoId) throws Exception {
        Locale locale = Locale.getDefault();
        // When the default locale has no country, "IT" is used for both the localization and the
        // content country.
        String country = locale.getCountry().isBlank() ? "IT" : locale.getCountry();
        // NewPipe.init sets process-wide extractor state, so it must run before StreamInfo.getInfo
        // on this thread.
        NewPipe.init(new AndroidDownloader(), new Localization(locale.getLanguage(), country),
                new ContentCountry(country));

        StreamInfo info = StreamInfo.getInfo("https://www.youtube.com/watch?v=" + videoId);
        ArrayList<AudioStream> audio = new ArrayList<>();
        for (AudioStream stream : info.getAudioStreams()) {
            if (eligibleAudio(stream)) {
                audio.add(stream);
            }
        }
        // Orders the tracks by language rank, then original before others, then M4A before other
        // formats, then highest average bitrate. The first entry becomes the audio paired with
        // every video-only stream.
        audio.sort(Comparator
                .comparingInt(PantherNewPipeCli::audioLanguageRank)
                .thenComparingInt(stream ->
                        stream.getAudioTrackType() == AudioTrackType.ORIGINAL ? 0 : 1)
                .thenComparingInt(stream -> stream.getFormat() == MediaFormat.M4A ? 0 : 1)
                .thenComparing(Comparator.comparingInt(AudioStream::getAverageBitrate)
                        .reversed()));
        AudioStream bestAudio = audio.isEmpty() ? null : audio.get(0);

        ArrayList<VideoStream> candidates = new ArrayList<>();
        // Video-only streams are considered only when there is a track to pair them with.
        // Otherwise only progressive streams remain.
        if (bestAudio != null) {
            for (VideoStream stream : info.getVideoOnlyStreams()) {
                String codec = Objects.toString(stream.getCodec(), "").toLowerCase(Locale.ROOT);
                // Keeps MP4 video-only streams between 1 and 1080 lines that use AVC/H.264 and
                // pass mediaUrl.
                if (stream.isUrl() && stream.getFormat() == MediaFormat.MPEG_4
                        && height(stream) > 0 && height(stream) <= 1080
                        && (codec.contains("avc") || codec.contains("h264"))
                        && mediaUrl(stream.getContent())) {
                    candidates.add(stream);
                }
            }
        }

        // Progressive MP4 streams carry their own audio track.
        for (VideoStream stream : info.getVideoStreams()) {
            if (stream.isUrl() && stream.getFormat() == MediaFormat.MPEG_4
                    && height(stream) > 0 && height(stream) <= 1080
                    && mediaUrl(stream.getContent())) {
                candidates.add(stream);
            }
        }

        // Highest resolution first. At equal height, video-only streams (key 0) come before
        // progressive ones (key 1).
        candidates.sort(Comparator
                .comparingInt(PantherNewPipeCli::height).reversed()
                .thenComparingInt(stream -> stream.isVideoOnly() ? 0 : 1));
        JSONArray streams = new JSONArray();
        Set<String> seen = new HashSet<>();
        Map<String, Boolean> probeCache = new HashMap<>();
        for (VideoStream stream : candidates) {
            String key = stream.getContent();
            // Skips a URL already listed, so a stream reported twice appears once.
            if (!seen.add(key)) continue;
            streams.put(new JSONObject()
                    .put("playback_url", key)
                    .put("audio_url", stream.isVideoOnly() ? bestAudio.getContent() : "")
                    .put("resolution", height(stream) + "p")
                    .put("video_mime", mime(stream))
                    .put("audio_mime", stream.isVideoOnly() ? mime(bestAudio) : ""));
            // Keeps at most 12 distinct streams.
            if (streams.length() >= 12) break;
        }

        JSONObject playable = null;
        // Probes only the first 8 entries, in ranked order, and stops at the first whose video,
        // and audio if any, both answer.
        for (int i = 0; i < Math.min(streams.length(), 8); i++) {
            JSONObject stream = streams.getJSONObject(i);
            String playbackUrl = stream.getString("playback_url");
            String audioUrl = stream.getString("audio_url");
            // The cache keeps a URL from being probed twice, for example one audio URL shared by
            // several video-only entries. Its results are reused below.
            if (probeCache.computeIfAbsent(playbackUrl, PantherNewPipeCli::playable)
                    && (audioUrl.isBlank() || probeCache.computeIfAbsent(audioUrl,
                    PantherNewPipeCli::playable))) {
                playable = stream;
                break;
            }
        }
        // Reached when none of the first 8 entries answered, or when no stream survived filtering.
        if (playable == null) throw new IOException("no_playable_media");
        JSONArray orderedStreams = new JSONArray();
        orderedStreams.put(playable);
        // The playable entry goes first. The rest keep their ranked order unless a probe of their
        // video or audio failed. Entries that were never probed, and empty audio URLs, have no
        // cache entry and are kept.
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            String playbackUrl = stream.getString("playback_url");
            String audioUrl = stream.getString("audio_url");
            if (stream != playable
                    && !Boolean.FALSE.equals(probeCache.get(playbackUrl))
                    && !Boolean.FALSE.equals(probeCache.get(audioUrl))) {
                orderedStreams.put(stream);
            }
        }

        JSONArray subtitles = new JSONArray();
        Set<String> subtitleLanguages = new HashSet<>();
        // Keeps caption tracks with a valid timedtext URL, one per language tag (the first one
        // seen), and at most 8.
        for (SubtitlesStream subtitle : info.getSubtitles()) {
            if (!subtitle.isUrl() || !captionUrl(subtitle.getContent())
                    || !subtitleLanguages.add(subtitle.getLanguageTag())) continue;
            subtitles.put(new JSONObject()
                    .put("language", subtitle.getLanguageTag())
                    .put("label", subtitle.getDisplayLanguageName())
                    .put("url", subtitle.getContent()));
            if (subtitles.length() >= 8) break;
        }

        return new JSONObject()
                .put("video_id", videoId)
                .put("playback_url", playable.getString("playback_url"))
                .put("audio_url", playable.getString("audio_url"))
                .put("resolution", playable.getString("resolution"))
                .put("streams", orderedStreams)
                .put("captions", subtitles);
    }

    /**
     * Exit status 2 means bad arguments, 1 means extraction failed and 0 means success. In each
     * case one JSON line is printed to the saved standard output.
     */
    public static void main(String[] args) {
        PrintStream jsonOutput = System.out;
        // Silence other output so only the final JSON object reaches stdout.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        // Takes one to three arguments. The id must be exactly 11 characters from letters, digits,
        // '_' and '-'.
        if (args.length < 1 || args.length > 3 || !args[0].matches("[A-Za-z0-9_-]{11}")) {
            jsonOutput.println(new JSONObject().put("error", "invalid_video_id"));
            System.exit(2);
        }
        if (args.length > 1) {
            // Underscores become hyphens, so "pt_BR" is read as the tag "pt-BR".
            String languageTag = args[1].replace('_', '-');
            Locale requested = Locale.forLanguageTag(languageTag);
            // The region comes from the third argument, uppercased. Otherwise it comes from the
            // language tag's country, and failing that from the current default. "pt-BR" alone
            // gives BR, and "it" alone keeps the default country.
            String region = args.length > 2 ? args[2].toUpperCase(Locale.ROOT)
                    : (requested.getCountry().isBlank()
                    ? Locale.getDefault().getCountry() : requested.getCountry());
            // Accepts a 2-3 letter language with an optional 2-letter region, and the chosen
            // region must be two uppercase letters.
            if (!languageTag.matches("[A-Za-z]{2,3}(?:-[A-Za-z]{2})?")
                    || !region.matches("[A-Z]{2}")) {
                jsonOutput.println(new JSONObject().put("error", "invalid_locale"));
                System.exit(2);
            }
            // resolve reads the default locale, so this decides both the audio language ranking
            // and the extractor's localization.
            Locale.setDefault(new Locale.Builder()
                    .setLanguage(requested.getLanguage())
                    .setRegion(region)
                    .build());
        }
        // The daemon thread keeps a stuck extraction from holding the JVM open after the timeout.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "NewPipeCLI");
            thread.setDaemon(true);
            return thread;
        });
        try {
            // get throws TimeoutException after 55 seconds, and it is reported like any other
            // failure.
            jsonOutput.println(executor.submit(() -> resolve(args[0])).get(55, TimeUnit.SECONDS));
        } catch (Exception exception) {
            // Unwraps the exception thrown inside resolve. A timeout or interrupt is reported as
            // itself.
            Throwable cause = exception instanceof ExecutionException
                    ? exception.getCause() : exception;
            JSONObject error = new JSONObject()
                    .put("video_id", args[0])
                    .put("error", "local_extraction_unavailable")
                    .put("reason", cause.getClass().getSimpleName())
                    .put("cause", cause.getCause() == null
                            ? "" : cause.getCause().getClass().getSimpleName());
            // Adds the class name only when the message looks like a plain class path, made of
            // letters, digits, '.', '$', '_' and '/'.
            if (cause instanceof NoClassDefFoundError
                    && Objects.toString(cause.getMessage(), "").matches("[A-Za-z0-9_.$/]+")) {
                error.put("missing_class", cause.getMessage());
            }
            jsonOutput.println(error);
            System.exit(1);
        } finally {
            // Stops in-flight extractor and probe requests and interrupts the worker before the
            // process exits.
            HTTP.dispatcher().cancelAll();
            executor.shutdownNow();
        }
        System.exit(0);
    }
}
