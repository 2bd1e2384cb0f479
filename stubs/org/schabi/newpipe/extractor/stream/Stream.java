// Stands in for NewPipe Extractor, which no registry here serves: only what PantherNewPipeCli uses.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream {
    private final String content;
    private final boolean isUrl;
    private final MediaFormat format;

    // Reads one entry of the page that StreamInfo describes.
    Stream(JSONObject json) {
        content = json.optString("content", null);
        isUrl = json.optBoolean("is_url");
        format = json.optEnum(MediaFormat.class, "format");
    }

    public String getContent() {
        return content;
    }

    public boolean isUrl() {
        return isUrl;
    }

    public MediaFormat getFormat() {
        return format;
    }
}
