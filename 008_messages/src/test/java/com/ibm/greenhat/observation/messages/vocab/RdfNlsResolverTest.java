/*
 * Tests RdfNlsResolver with vocabularies built in memory as RDF/XML. vocab wraps rdf:Description
 * elements under the rdf, rdfs and schema (s:) namespaces and loads them as an NlsVocabFile for
 * one locale. One case covers how display labels fall back across locales, and the other covers
 * which aggregation wins when a property names several.
 */
package com.ibm.greenhat.observation.messages.vocab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class RdfNlsResolverTest {
    private static final String S = RtcpRdfConstants.RTCP_SCHEMA_NAMESPACE;

    private static NlsVocabFile vocab(Locale locale, String descriptions) {
        String xml = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\" xmlns:s=\"" + S + "\">" + descriptions + "</rdf:RDF>";
        return new NlsVocabFile(locale, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String label(String uri, String label) {
        return "<rdf:Description rdf:about=\"" + uri + "\"><rdfs:label>" + label + "</rdfs:label></rdf:Description>";
    }

    @Test
    void displayValuesFallBackToTheLanguageThenTheRoot() {
        AtomicReference<Locale> locale = new AtomicReference<>(Locale.GERMANY);
        // The locale comes through a supplier, and the test changes the reference after the files
        // are processed; the assertions expect each lookup to use the locale current at that
        // moment.
        RdfNlsResolver resolver = new RdfNlsResolver(locale::get);
        resolver.processFile(vocab(Locale.ROOT, label("urn:host", "Host")));
        resolver.processFile(vocab(Locale.GERMAN, label("urn:host", "Rechner")));
        // No file exists for de_DE itself, so Germany falls back to the German language file.
        assertEquals("Rechner", resolver.getDisplayValue("urn:host"));
        locale.set(Locale.FRANCE);
        // France has neither a country file nor a language file, so the root label is used.
        assertEquals("Host", resolver.getDisplayValue("urn:host"));

        RdfNlsResolver withoutRoot = new RdfNlsResolver(locale::get);
        withoutRoot.processFile(vocab(Locale.GERMAN, label("urn:host", "Rechner")));
        // Without a root file, a locale with no matching language gives null rather than some
        // other language's label.
        assertNull(withoutRoot.getDisplayValue("urn:host"));
    }

    /**
     * Each kind becomes an s:aggregation element pointing at the schema namespace plus the kind,
     * for example S + "Key".
     */
    private static String aggregations(String uri, String... kinds) {
        StringBuilder description = new StringBuilder("<rdf:Description rdf:about=\"" + uri + "\">");
        for (String kind : kinds) {
            description.append("<s:aggregation rdf:resource=\"").append(S).append(kind).append("\"/>");
        }
        return description.append("</rdf:Description>").toString();
    }

    @Test
    void aggregationPrefersKeyThenSummationThenUnion() {
        RdfNlsResolver resolver = new RdfNlsResolver(() -> Locale.ROOT);
        // urn:all lists Union first and Key last, so the choice is shown to follow priority, not
        // order of appearance; Average is outside the three known kinds and is expected to give
        // null.
        resolver.processFile(vocab(Locale.ROOT, aggregations("urn:all", "Union", "Summation", "Key")
                + aggregations("urn:two", "Union", "Summation") + aggregations("urn:union", "Union")
                + aggregations("urn:other", "Average")));
        assertEquals(RtcpRdfConstants.KEY_AGGREGATION, resolver.getAggregation("urn:all"));
        assertEquals(RtcpRdfConstants.SUMMATION_AGGREGATION, resolver.getAggregation("urn:two"));
        assertEquals(RtcpRdfConstants.UNION_AGGREGATION, resolver.getAggregation("urn:union"));
        assertNull(resolver.getAggregation("urn:other"));
    }
}
