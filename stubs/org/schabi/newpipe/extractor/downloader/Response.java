// Stands in for NewPipe Extractor, which no registry here serves: only what PantherNewPipeCli uses.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

/**
 * Unlike the library's Response, this one keeps no message, headers or latest URL and has no
 * getters for them.
 */
public final class Response {
    private final int responseCode;
    private final String responseBody;

    // The message, headers and latest URL are taken as the caller gives them; the extraction
    // reads only the code and the body.
    public Response(int responseCode, String responseMessage,
                    Map<String, List<String>> responseHeaders, String responseBody,
                    String latestUrl) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int responseCode() {
        return responseCode;
    }

    public String responseBody() {
        return responseBody;
    }
}
