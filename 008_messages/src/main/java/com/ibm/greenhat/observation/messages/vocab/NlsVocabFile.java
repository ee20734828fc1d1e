/*
 * Pairs an RDF vocabulary stream with the locale whose model it should be read into.
 */
package com.ibm.greenhat.observation.messages.vocab;

import java.io.InputStream;
import java.util.Locale;

/**
 * NLS vocab file and its locale.
 */
public class NlsVocabFile {
    public Locale locale;
    public InputStream input;

    public NlsVocabFile(Locale locale, InputStream input) {
        this.locale = locale;
        this.input = input;
    }
}
