/*
 * Tests ObservationMessageParser on JSON-LD messages built as strings. message wraps the given
 * members in an object whose @context binds i: to the parser's intercept namespace and net: to an
 * example network namespace. order builds an i:resourcePropertyOrder list, and row builds an
 * expected resource keyed by full net: URIs. The three cases cover how resource rows of several
 * messages merge into a multiset, which message fixes the field order, and which i:statistics
 * values are kept.
 */
package com.ibm.greenhat.observation.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.ibm.greenhat.observation.messages.vocab.RdfNlsResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ObservationMessageParserTest {
    private static final String NET = "http://example.org/ns/network#";
    private static final String I = ObservationMessageParser.INTERCEPT_NAMESPACE;

    /** A message with the given JSON members, in the intercept (i:) and network (net:) namespaces. */
    private static String message(String members) {
        return "{\"@context\": {\"i\": \"" + I + "\", \"net\": \"" + NET + "\"}, " + members + "}";
    }

    private static String order(String... keys) {
        return "\"i:resourcePropertyOrder\": {\"@list\": ["
                + List.of(keys).stream().map(k -> "{\"@id\": \"net:" + k + "\"}").collect(Collectors.joining(", ")) + "]}";
    }

    /**
     * Keys are the full URIs, not net:-prefixed names, because the assertions compare against rows
     * as the parser yields them with prefixes expanded.
     */
    private static Map<String, String> row(String host, String port) {
        return Map.of(NET + "host", host, NET + "port", port);
    }

    @Test
    void rowsOfAllMessagesMergeWithTheirCountsSummedAndMalformedOnesAreSkipped() {
        Multiset<Map<String, String>> resources = HashMultiset.create();
        // The middle message is cut off inside its array, and the assertions expect it to add
        // nothing without failing the call; null is passed for the statistics map.
        ObservationMessageParser.parseMessages(List.of(
                message(order("host", "port") + ", \"i:resource\": [{\"net:host\": \"a\", \"net:port\": \"1\", \"i:count\": 3},"
                        + " {\"net:host\": \"b\", \"net:port\": \"2\"}]"),
                "{\"i:resource\": [",
                message("\"i:resource\": [{\"net:port\": \"1\", \"net:host\": \"a\", \"i:count\": 2.7}]")),
                resources, null, new ArrayList<>());
        // 5 = 3 from the first message plus 2 from the third, whose i:count of 2.7 counts as 2,
        // not 3; the third row lists port before host and still matches the same row.
        assertEquals(5, resources.count(row("a", "1")));
        // A row without i:count counts once.
        assertEquals(1, resources.count(row("b", "2")));
        // A multiset's size counts every occurrence, so 5 + 1 = 6.
        assertEquals(6, resources.size());

        Set<Map<String, String>> withCount = new HashSet<>();
        // Each distinct row becomes one map with an extra COUNT_PROPERTY_NAME entry holding its
        // count as a string, so the two rows give two set elements, "a"/"1" with "5".
        ObservationMessageParser.convertToSetWithCountField(resources, withCount);
        Map<String, String> counted = new HashMap<>(row("a", "1"));
        counted.put(ObservationMessageParser.COUNT_PROPERTY_NAME, "5");
        assertEquals(2, withCount.size());
        assertEquals(true, withCount.contains(counted));
    }

    @Test
    void fieldsFollowTheFirstMessageThatGivesAnOrder() {
        ObservationMessageParser parser = new ObservationMessageParser(new RdfNlsResolver(() -> Locale.ROOT));
        // The first message has rows but no order, the second gives port before host, and the
        // third gives host before port; the expected port-then-host result shows that the first
        // order seen wins and later ones in the same call are ignored.
        parser.parseMessages(List.of(
                message("\"i:resource\": [{\"net:host\": \"a\", \"net:port\": \"1\"}]"),
                message(order("port", "host") + ", \"i:resource\": []"),
                message(order("host", "port") + ", \"i:resource\": []")));
        assertEquals(List.of(NET + "port", NET + "host"),
                parser.getFields().stream().map(ObservationResourcePropertyName::getKey).collect(Collectors.toList()));

        // A new call with its own order replaces the earlier one, so the first-order rule applies
        // per call rather than over the parser's whole life.
        parser.parseMessages(List.of(message(order("host", "port") + ", \"i:resource\": []")));
        assertEquals(List.of(NET + "host", NET + "port"),
                parser.getFields().stream().map(ObservationResourcePropertyName::getKey).collect(Collectors.toList()));
    }

    @Test
    void statisticsKeepTheLastNumberOfInterceptKeysAndSkipOthers() {
        Map<String, Integer> statistics = new HashMap<>();
        // Expected: seen ends at 6 because the second message overwrites the first's 4, 10.9 is
        // kept as 10, and the string i:name and the net:host key outside the intercept namespace
        // are absent.
        ObservationMessageParser.parseMessages(List.of(
                message("\"i:statistics\": {\"i:seen\": 4, \"i:bytes\": 10.9, \"i:name\": \"proxy\", \"net:host\": 7}"),
                message("\"i:statistics\": {\"i:seen\": 6}")), null, statistics, null);
        assertEquals(Map.of(I + "seen", 6, I + "bytes", 10), statistics);
    }
}
