/*
 * Loads a root vocabulary and a German one from resources beside the class into a resolver that
 * follows the default locale, then parses every message with one ObservationMessageParser. Three
 * sections follow. Fields print with their display name and key. Each merged resource row prints
 * its values in field order plus its count, with the lines sorted as text so that the HashSet's
 * order does not show. Statistics come from a second, static parse of the same messages into a
 * TreeMap, so they print sorted by key.
 */
package com.ibm.greenhat.examples.observation;

import com.ibm.greenhat.observation.messages.ObservationMessageParser;
import com.ibm.greenhat.observation.messages.ObservationResourcePropertyName;
import com.ibm.greenhat.observation.messages.vocab.NlsVocabFile;
import com.ibm.greenhat.observation.messages.vocab.RdfNlsResolver;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Parses observation messages (JSON-LD files) and prints their fields with the display names of
 * the bundled vocabulary in the default locale (-Duser.language=de for German), each resource row
 * with its count, and the statistics.
 * Usage: ObservationExample FILE...
 */
public class ObservationExample {

    public static void main(String[] args) throws Exception {
        List<String> messages = new ArrayList<>();
        // Each argument names one file, read whole as one message.
        for (String file : args) {
            messages.add(Files.readString(Path.of(file)));
        }
        run(messages, System.out);
    }

    public static void run(List<String> messages, PrintStream out) {
        RdfNlsResolver resolver = new RdfNlsResolver(Locale::getDefault);
        resolver.processFile(new NlsVocabFile(Locale.ROOT, ObservationExample.class.getResourceAsStream("vocab.rdf")));
        resolver.processFile(new NlsVocabFile(Locale.GERMAN, ObservationExample.class.getResourceAsStream("vocab_de.rdf")));

        ObservationMessageParser parser = new ObservationMessageParser(resolver);
        parser.parseMessages(messages);
        out.println("Fields:");
        for (ObservationResourcePropertyName field : parser.getFields()) {
            // A field without a resolved display name prints as "null".
            out.println("  " + field.getDisplayName() + "\t" + field.getKey());
        }
        out.println("Resources:");
        Set<Map<String, String>> rows = new HashSet<>();
        ObservationMessageParser.convertToSetWithCountField(parser.getResources(), rows);
        rows.stream().map(row -> {
            // The line starts with one space and each field adds another before its value, giving
            // lines such as "  orders.example.org 443  count 5"; a value missing from a row prints
            // "null".
            StringBuilder line = new StringBuilder(" ");
            parser.getFields().forEach(field -> line.append(' ').append(row.get(field.getKey())));
            return line.append("  count ").append(row.get(ObservationMessageParser.COUNT_PROPERTY_NAME)).toString();
        }).sorted().forEach(out::println);

        Map<String, Integer> statistics = new TreeMap<>();
        // Only statistics are gathered here: null is passed for the resources and for the last
        // argument.
        ObservationMessageParser.parseMessages(messages, null, statistics, null);
        out.println("Statistics:");
        statistics.forEach((key, value) -> out.println("  " + key + " = " + value));
    }
}
