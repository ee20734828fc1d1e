/*
 * Tests how MetricQueryService builds KairosDB queries and reads their results. Built queries are
 * parsed back with Jackson and checked by JSON pointer. The Answering client records each query
 * and replies with a fixed string, so getDomainsFromTheLastWeek can be checked against a normal
 * result, an empty query list and text that does not parse.
 */
package com.ibm.greenhat.metric.server.metric.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.greenhat.metric.server.kairosdb.KairosDBClient;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MetricQueryServiceTest {

    /** A KairosDB client that keeps the queries and answers each with the given result. */
    static class Answering implements KairosDBClient {
        final List<String> queries = new ArrayList<>();
        final String result;

        Answering(String result) {
            this.result = result;
        }

        @Override
        public boolean addDataPoints(String json) {
            // Writes play no part in these tests, so any call fails the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public Reader queryMetrics(String json) {
            queries.add(json);
            return new StringReader(result);
        }
    }

    @Test
    void queryForADomainFiltersEveryMetricByIt() throws Exception {
        // A null client is enough because building a query sends nothing. The domain holds a quote
        // so that JSON escaping is exercised.
        JsonNode query = new ObjectMapper().readTree(new MetricQueryService(null).getQueryByNameForDomain("/1-week", "A\"B"));
        assertEquals("weeks", query.at("/start_relative/unit").asText());
        assertEquals(3, query.get("metrics").size());
        for (JsonNode metric : query.get("metrics")) {
            assertEquals("A\"B", metric.at("/tags/domain/0").asText());
            assertEquals("hours", metric.at("/aggregators/0/sampling/unit").asText());
        }
        // Only the third metric is also filtered to the delay and error types.
        assertEquals("[\"delay\",\"error\"]", query.at("/metrics/2/tags/type").toString());
        JsonNode all = new ObjectMapper().readTree(new MetricQueryService(null).getQueryByName("/1-year"));
        // Without a domain, no tags filter is written.
        assertEquals(true, all.at("/metrics/0/tags").isMissingNode());
        // /1-day is not a supported range.
        assertThrows(IllegalArgumentException.class, () -> new MetricQueryService(null).getQueryByName("/1-day"));
    }

    @Test
    void domainsAreReadFromTheFirstResultsTags() throws Exception {
        Answering client = new Answering("{\"queries\":[{\"results\":[{\"name\":\"rtvs.stub.evt_in\",\"tags\":{\"domain\":[\"A\",\"B\"]},\"values\":[]}]}]}");
        StringWriter out = new StringWriter();
        // The domains are the domain tag values of the first result, written out as a JSON array.
        new MetricQueryService(client).getDomainsFromTheLastWeek(out);
        assertEquals("[\"A\",\"B\"]", out.toString());
        assertEquals("rtvs.stub.evt_in", new ObjectMapper().readTree(client.queries.get(0)).at("/metrics/0/name").asText());

        StringWriter none = new StringWriter();
        // A reply with no queries gives an empty array rather than an error.
        new MetricQueryService(new Answering("{\"queries\":[]}")).getDomainsFromTheLastWeek(none);
        assertEquals("[]", none.toString());

        MetricQueryService broken = new MetricQueryService(new Answering("not json"));
        MetricQueryService.FailedToQueryDataException failed = assertThrows(MetricQueryService.FailedToQueryDataException.class,
                () -> broken.getDomainsFromTheLastWeek(new StringWriter()));
        // Text that does not parse surfaces as FailedToQueryDataException, and its cause carries
        // the message.
        assertEquals("Unable to parse list of domains", failed.getCause().getMessage());
    }
}
