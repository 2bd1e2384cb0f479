// Stands in for NewPipe Extractor, which no registry here serves: only what PantherNewPipeCli uses.
package org.schabi.newpipe.extractor;

/**
 * Four formats only, where the library defines many more.
 */
public enum MediaFormat {
    M4A("audio/mp4"),
    MPEG_4("video/mp4"),
    WEBMA("audio/webm"),
    WEBM("video/webm");

    private final String mimeType;

    MediaFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
