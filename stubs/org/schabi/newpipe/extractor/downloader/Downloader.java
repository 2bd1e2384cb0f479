// Stands in for NewPipe Extractor, which no registry here serves: only what PantherNewPipeCli uses.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    /**
     * The library's execute also declares ReCaptchaException; this one declares only IOException.
     */
    public abstract Response execute(Request request) throws IOException;
}
