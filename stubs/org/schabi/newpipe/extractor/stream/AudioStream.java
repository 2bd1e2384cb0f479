// Stands in for NewPipe Extractor, which no registry here serves: only what PantherNewPipeCli uses.
package org.schabi.newpipe.extractor.stream;

import java.util.Locale;

import org.json.JSONObject;

public final class AudioStream extends Stream {
    private final int averageBitrate;
    private final String codec;
    private final AudioTrackType audioTrackType;
    private final String audioTrackName;
    private final Locale audioLocale;

    AudioStream(JSONObject json) {
        super(json);
        // A missing bitrate gives 0 here, where the library reports -1 for an unknown one.
        averageBitrate = json.optInt("bitrate");
        codec = json.optString("codec", null);
        audioTrackType = json.optEnum(AudioTrackType.class, "track_type");
        audioTrackName = json.optString("track_name", null);
        audioLocale = json.has("locale") ? Locale.forLanguageTag(json.getString("locale")) : null;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }

    public String getCodec() {
        return codec;
    }

    public AudioTrackType getAudioTrackType() {
        return audioTrackType;
    }

    public String getAudioTrackName() {
        return audioTrackName;
    }

    public Locale getAudioLocale() {
        return audioLocale;
    }
}
