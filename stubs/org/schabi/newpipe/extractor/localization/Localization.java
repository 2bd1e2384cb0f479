// Stands in for NewPipe Extractor, which no registry here serves: only what PantherNewPipeCli uses.
package org.schabi.newpipe.extractor.localization;

import java.util.Locale;

public final class Localization {
    private final Locale locale;

    public Localization(String language, String country) {
        locale = new Locale.Builder().setLanguage(language).setRegion(country).build();
    }

    public Locale getLocale() {
        return locale;
    }
}
