// Stands in for NewPipe Extractor, which no registry here serves: only what PantherNewPipeCli uses.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

/**
 * A video's page is one JSON object with up to four lists: "audio", "video" (progressive streams,
 * which carry their own audio), "video_only" and "subtitles". Each entry may hold "content" (the
 * URL, or the data itself), "is_url" (true when content is a URL), "format" (a MediaFormat name),
 * "codec", "bitrate" (the average, in bits per second), "height", "resolution" (a label such as
 * "720p60"), "track_type" (an AudioTrackType name), "track_name", "locale" (the audio's language
 * tag) and, for a subtitle, "language" (its language tag). What a page leaves out stays null,
 * false or 0.
 */
public final class StreamInfo {
    private final List<AudioStream> audioStreams;
    private final List<VideoStream> videoStreams;
    private final List<VideoStream> videoOnlyStreams;
    private final List<SubtitlesStream> subtitles;

    private StreamInfo(JSONObject page) {
        audioStreams = read(page, "audio", AudioStream::new);
        videoStreams = read(page, "video", json -> new VideoStream(json, false));
        videoOnlyStreams = read(page, "video_only", json -> new VideoStream(json, true));
        subtitles = read(page, "subtitles", SubtitlesStream::new);
    }

    private static <T> List<T> read(JSONObject page, String key, Function<JSONObject, T> stream) {
        JSONArray entries = page.optJSONArray(key);
        List<T> streams = new ArrayList<>();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            streams.add(stream.apply(entries.getJSONObject(i)));
        }
        return streams;
    }

    // Fetches the page through the downloader given to NewPipe.init, in its language and country.
    public static StreamInfo getInfo(String url) throws IOException {
        String pageUrl = url + (url.contains("?") ? "&" : "?")
                + "hl=" + NewPipe.getLocalization().getLocale().getLanguage()
                + "&gl=" + NewPipe.getContentCountry().getCountryCode();
        Response response = NewPipe.getDownloader()
                .execute(new Request("GET", pageUrl, Map.of(), null));
        if (response.responseCode() != 200) {
            throw new IOException("page_status_" + response.responseCode());
        }
        return new StreamInfo(new JSONObject(response.responseBody()));
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }

    public List<VideoStream> getVideoOnlyStreams() {
        return videoOnlyStreams;
    }

    public List<SubtitlesStream> getSubtitles() {
        return subtitles;
    }
}
