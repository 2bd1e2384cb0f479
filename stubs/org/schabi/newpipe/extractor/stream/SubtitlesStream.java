// Stands in for NewPipe Extractor, which no registry here serves: only what PantherNewPipeCli uses.
package org.schabi.newpipe.extractor.stream;

import java.util.Locale;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;

public final class SubtitlesStream extends Stream {
    private final String languageTag;

    SubtitlesStream(JSONObject json) {
        super(json);
        languageTag = json.optString("language", null);
    }

    public String getLanguageTag() {
        return languageTag;
    }

    // Named in the language of the localization given to NewPipe.init.
    public String getDisplayLanguageName() {
        return Locale.forLanguageTag(languageTag)
                .getDisplayName(NewPipe.getLocalization().getLocale());
    }
}
