/*
 * Part of the KairosDB stand-in (see Main): keeps the posted data points in memory and answers
 * queries with start_relative, a tag filter and the sum and gaps aggregators.
 */
package org.kairosdb.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds every posted point in one list that is locked while it is read or extended. For each
 * queried metric it keeps the points that match the name, the time window and the tags, sums
 * values that share a timestamp, then applies the aggregators in their given order.
 */
class MemoryDatastore {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final Map<String, Long> UNITS = Map.of("milliseconds", 1L, "seconds", 1000L, "minutes", 60 * 1000L,
            "hours", 60 * 60 * 1000L, "days", DAY, "weeks", 7 * DAY, "months", 30 * DAY, "years", 365 * DAY);

    private static final class Point {
        final String name;
        final long timestamp;
        final Number value;
        final Map<String, String> tags;

        Point(String name, long timestamp, Number value, Map<String, String> tags) {
            this.name = name;
            this.timestamp = timestamp;
            this.value = value;
            this.tags = tags;
        }
    }

    private final List<Point> points = new ArrayList<>();

    /** Stores an array of {name, timestamp, value, tags}; refuses the whole array if one point is incomplete. */
    void add(JsonNode array) {
        if (!array.isArray()) {
            throw new IllegalArgumentException("an array of data points expected");
        }
        List<Point> read = new ArrayList<>();
        for (JsonNode p : array) {
            if (!p.path("name").isTextual() || !p.path("timestamp").isIntegralNumber() || !p.path("value").isNumber()) {
                throw new IllegalArgumentException("name, timestamp and value are required: " + p);
            }
            Map<String, String> tags = new TreeMap<>();
            p.path("tags").fields().forEachRemaining(e -> tags.put(e.getKey(), e.getValue().asText()));
            read.add(new Point(p.get("name").asText(), p.get("timestamp").asLong(), p.get("value").numberValue(), tags));
        }
        synchronized (points) {
            points.addAll(read);
        }
    }

    ObjectNode query(JsonNode query, long now) {
        // Every query needs start_relative here and ends at now, whereas KairosDB also accepts
        // start_absolute and end times.
        long start = now - duration(query.path("start_relative"));
        ObjectNode response = JsonNodeFactory.instance.objectNode();
        ArrayNode queries = response.putArray("queries");
        for (JsonNode metric : query.path("metrics")) {
            String name = metric.path("name").asText();
            List<Point> matched = new ArrayList<>();
            synchronized (points) {
                for (Point p : points) {
                    if (p.name.equals(name) && p.timestamp >= start && p.timestamp <= now && matches(p, metric.path("tags"))) {
                        matched.add(p);
                    }
                }
            }
            matched.sort(Comparator.comparingLong(p -> p.timestamp));
            ObjectNode result = queries.addObject().putArray("results").addObject();
            result.put("name", name);
            Map<String, Set<String>> tags = new TreeMap<>();
            Map<Long, Number> values = new LinkedHashMap<>();
            for (Point p : matched) {
                p.tags.forEach((k, v) -> tags.computeIfAbsent(k, x -> new TreeSet<>()).add(v));
                values.merge(p.timestamp, p.value, MemoryDatastore::add);
            }
            for (JsonNode aggregator : metric.path("aggregators")) {
                long width = duration(aggregator.path("sampling"));
                long origin = aggregator.path("align_start_time").asBoolean() ? start : 0;
                // Any aggregator not named gaps is treated as sum, whereas KairosDB offers many
                // aggregators, such as avg and max.
                values = "gaps".equals(aggregator.path("name").asText()) ? gaps(values, width) : sum(values, width, origin);
            }
            ObjectNode tagNode = result.putObject("tags");
            tags.forEach((k, v) -> v.forEach(tagNode.putArray(k)::add));
            ArrayNode valueNode = result.putArray("values");
            values.forEach((t, v) -> valueNode.addArray().add(t).add(v == null ? JsonNodeFactory.instance.nullNode()
                    : v instanceof Double ? JsonNodeFactory.instance.numberNode(v.doubleValue()) : JsonNodeFactory.instance.numberNode(v.longValue())));
        }
        return response;
    }

    private static boolean matches(Point p, JsonNode filter) {
        for (Iterator<Map.Entry<String, JsonNode>> it = filter.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> tag = it.next();
            boolean any = false;
            for (JsonNode allowed : tag.getValue()) {
                any |= allowed.asText().equals(p.tags.get(tag.getKey()));
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** Sums the values in buckets of the given width, each bucket stamped with its start. */
    private static Map<Long, Number> sum(Map<Long, Number> values, long width, long origin) {
        Map<Long, Number> sums = new LinkedHashMap<>();
        values.forEach((t, v) -> sums.merge(origin + Math.floorDiv(t - origin, width) * width, v, MemoryDatastore::add));
        return sums;
    }

    /** Marks each missing bucket between two values with a null value. */
    private static Map<Long, Number> gaps(Map<Long, Number> values, long width) {
        Map<Long, Number> filled = new LinkedHashMap<>();
        Long last = null;
        for (Map.Entry<Long, Number> e : values.entrySet()) {
            for (long t = last == null ? e.getKey() : last + width; t < e.getKey(); t += width) {
                filled.put(t, null);
            }
            filled.put(e.getKey(), e.getValue());
            last = e.getKey();
        }
        return filled;
    }

    private static long duration(JsonNode node) {
        Long unit = UNITS.get(node.path("unit").asText());
        if (unit == null || node.path("value").asLong() <= 0) {
            throw new IllegalArgumentException("a value and a unit are required: " + node);
        }
        return node.path("value").asLong() * unit;
    }

    private static Number add(Number a, Number b) {
        return a instanceof Double || b instanceof Double ? (Number) (a.doubleValue() + b.doubleValue()) : (Number) (a.longValue() + b.longValue());
    }
}
