/*
 * Runs ObservationExample on three files from observation-messages, one of them malformed, with
 * Germany as the default locale for the run, restoring the old default afterwards. It compares the
 * whole printed output, joined with "\n" and ending in a newline, against the expected text.
 */
package com.ibm.greenhat.examples.observation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** The example over its shipped messages, one of them malformed, with German display names. */
class ObservationExampleTest {

    @Test
    void printsFieldsMergedRowsAndStatistics() throws Exception {
        List<String> messages = new ArrayList<>();
        for (String file : new String[] {"first.json", "malformed.json", "second.json"}) {
            messages.add(Files.readString(Path.of("observation-messages", file)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Locale locale = Locale.getDefault();
        // The German labels Rechner and Anschluss appear because the resolver follows the default
        // locale; the finally block restores the previous default so that other tests are
        // unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            ObservationExample.run(messages, new PrintStream(out, true));
        } finally {
            Locale.setDefault(locale);
        }
        // The malformed file contributes no fields, rows or statistics; the counts and statistic
        // values come from the other two shipped files.
        assertEquals(String.join("\n", "Fields:",
                "  Rechner\thttp://example.org/ns/network#host",
                "  Anschluss\thttp://example.org/ns/network#port",
                "Resources:",
                "  orders.example.org 443  count 5",
                "  stock.example.org 8080  count 1",
                "Statistics:",
                "  http://jazz.net/ns/qm/rtcp/intercept#bytesSeen = 2048",
                "  http://jazz.net/ns/qm/rtcp/intercept#messagesSeen = 2", ""), out.toString());
    }
}
