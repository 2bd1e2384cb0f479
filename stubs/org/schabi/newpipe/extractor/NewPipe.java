// Stands in for NewPipe Extractor, which no registry here serves: only what PantherNewPipeCli uses.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static Downloader downloader;
    private static Localization localization;
    private static ContentCountry contentCountry;

    private NewPipe() {
    }

    // Kept globally for every later extraction.
    public static void init(Downloader downloader, Localization localization,
                            ContentCountry contentCountry) {
        NewPipe.downloader = downloader;
        NewPipe.localization = localization;
        NewPipe.contentCountry = contentCountry;
    }

    public static Downloader getDownloader() {
        return downloader;
    }

    /**
     * Returns null before init in this stub, while the library's getPreferredLocalization falls
     * back to a default.
     */
    public static Localization getLocalization() {
        return localization;
    }

    public static ContentCountry getContentCountry() {
        return contentCountry;
    }
}
