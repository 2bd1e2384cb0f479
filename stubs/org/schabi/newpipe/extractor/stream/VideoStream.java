// Stands in for NewPipe Extractor, which no registry here serves: only what PantherNewPipeCli uses.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;

public final class VideoStream extends Stream {
    private final int height;
    private final String resolution;
    private final String codec;
    private final boolean videoOnly;

    /**
     * Built from a JSON entry in this stub, while the library builds a VideoStream through its
     * Builder.
     */
    VideoStream(JSONObject json, boolean videoOnly) {
        super(json);
        height = json.optInt("height");
        resolution = json.optString("resolution", null);
        codec = json.optString("codec", null);
        this.videoOnly = videoOnly;
    }

    public int getHeight() {
        return height;
    }

    public String getResolution() {
        return resolution;
    }

    public String getCodec() {
        return codec;
    }

    public boolean isVideoOnly() {
        return videoOnly;
    }
}
