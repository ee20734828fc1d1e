package com.ibm.greenhat.observation.messages;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.jsonldjava.core.JSONLD;
import com.github.jsonldjava.core.JSONLDProcessingError;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.ibm.greenhat.logging.Level;
import com.ibm.greenhat.logging.Logger;
import com.ibm.greenhat.logging.LoggerFactory;
import com.ibm.greenhat.observation.messages.vocab.NLSResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Parser for proxy observation messages.
 */
public class ObservationMessageParser {

    /**
     * The namespace separates proxy bookkeeping properties (statistics, order, count) from the
     * properties that identify a resource.
     */
    public static final String INTERCEPT_NAMESPACE = "http://jazz.net/ns/qm/rtcp/intercept#";

    public static final String STATISTICS_PROPERTY_NAME = INTERCEPT_NAMESPACE + "statistics";
    public static final String RESOURCES_PROPERTY_NAME = INTERCEPT_NAMESPACE + "resource";
    public static final String RESOURCES_PROPERTY_ORDER_NAME = INTERCEPT_NAMESPACE + "resourcePropertyOrder";
    public static final String COUNT_PROPERTY_NAME = INTERCEPT_NAMESPACE + "count";

    private static final String JSONLD_VALUE_KEY = "@value";

    private static final String JSONLD_ID_KEY = "@id";

    private static final Logger log = LoggerFactory.getLogger(ObservationMessageParser.class);

    private final NLSResolver nlsResolver;

    /**
     * Rows are counted by equality of their whole key/value map.
     */
    private Multiset<Map<String /* Field key */, String>> resources;

    private List<ObservationResourcePropertyName> fields;

    /**
     * Constructor.
     *
     * @param nlsResolver the NLSResolver to use for looking up field names.
     */
    public ObservationMessageParser(NLSResolver nlsResolver){
        this.nlsResolver = nlsResolver;
    }

    /**
     * Parse multiple observation messages.
     *
     * @param messages The messages to parse.
     */
    public void parseMessages(Collection<String> messages) {
        // Each call replaces the previous resources and fields. Statistics are not collected on
        // this path.
        resources = HashMultiset.create();
        fields = null;
        final LinkedList<String> fieldKeys = new LinkedList<String>();
        parseMessages(messages,resources,null,fieldKeys);
        //if there is no order for the fields
        //create it from the canonical order returned by the list
        //and lookup the display names
        if (fields == null || fields.isEmpty()){
            fields = new ArrayList<ObservationResourcePropertyName>(fieldKeys.size());
            for (String key : fieldKeys){
                // Pairs each field key with the display name resolved for it.
                final String name = nlsResolver.getDisplayValue(key);
                fields.add(new ObservationResourcePropertyName(key, name));
            }
        }
    }

    /**
     * Get the resources parsed.
     *
     * @return The multiset of resource key/value maps.
     */
    public Multiset<Map<String /* Field key */, String>> getResources(){
        // Null until parseMessages has run.
        return resources;
    }

    /**
     * Get the fields parsed.
     *
     * @return The ordered list of fields with their display names.
     */
    public List<ObservationResourcePropertyName> getFields(){
        // Null until parseMessages has run. The list is empty when no message carried a property
        // order.
        return fields;
    }

    /**
     * Parse observation messages.
     *
     * @param resources The multiset to add resources to. Can be null if all resources should be ignored.
     * @param statistics The map to add statistics to. Can be null if all statistics should be ignored.
     * @param messages The proxy observation messages to parse.
     * @param fieldOrder The field order of the resources; filled from the messages if empty.
     *
     */
    public static void parseMessages(Collection<String> messages, Multiset<Map<String, String>> resources,
            Map<String, Integer> statistics, List<String> fieldOrder) {

        for (String message : messages) {
            parseMessage(message, resources, statistics, fieldOrder);
        }

    }

    public static void parseMessage(String message,
            Multiset<Map<String, String>> resources,
            Map<String, Integer> statistics,
            List<String> fieldOrder) {

        // A malformed message is logged and skipped, and the remaining messages are still parsed.
        try {
            // raw parsed JSON object
            Map<?,?> jsonMessage = new ObjectMapper().readValue(message, new TypeReference<Map<?,?>>() {});
            // parsed object converted to linked data using the expanded JSON-LD format
            processMessage(jsonMessage, resources, statistics, fieldOrder);
        } catch (JSONLDProcessingError e) {
            log.log(Level.WARNING, e, new StringBuilder("Could not expand proxy observation message: ").append(message).toString());
        } catch (JsonParseException e) {
            log.log(Level.WARNING, e, new StringBuilder("Could not parse proxy observation message: ").append(message).toString());
        } catch (JsonMappingException e) {
            log.log(Level.WARNING, e, new StringBuilder("Could not map proxy observation message: ").append(message).toString());
        } catch (IOException e) {
            log.log(Level.WARNING, e, new StringBuilder("Could not read proxy observation message: ").append(message).toString());
        }

    }

    public static void convertToSetWithCountField(Multiset<Map<String, String>> resources, Set<Map<String /* Field key */, String>> resourcesWithCountField) {
        // A null multiset leaves the target set unchanged.
        if(resources != null) {
            for (Multiset.Entry<Map<String, String>> entry : resources.entrySet()) {
                Map<String, String> element = entry.getElement();
                // A copy keeps the count field out of the multiset's own element, whose hash must
                // not change while it is held there.
                HashMap<String, String> copy = new HashMap<>(element);
                // For example, a row added with counts 2 and 1 gets the value "3".
                copy.put(COUNT_PROPERTY_NAME, String.valueOf(entry.getCount()));
                resourcesWithCountField.add(copy);
            }
        }
    }

    private static void processMessage(Map<?,?> jsonMessage, Multiset<Map<String, String>> resources, Map<String, Integer> statistics, List<String> fieldOrder) throws JSONLDProcessingError {
        // parsed object converted to linked data using the expanded JSON-LD format
        List<Object> expandedMessageList = JSONLD.expand(jsonMessage);
        // Expansion drops properties that no context maps to an IRI, so a message without a usable
        // context can expand to nothing.
        if (expandedMessageList.size() == 0) {
            log.log(Level.WARNING, "Nothing found in expanded proxy observation message");
            return;
        }
        if (expandedMessageList.size() > 1) {
            log.log(Level.WARNING, new StringBuilder("More subjects than expected found in expanded proxy observation message. Expected: ").append(1).append(", found: ").append(expandedMessageList.size()).toString());
        }
        // Only the first expanded subject is read and any others are ignored.
        Object expandedMessage = expandedMessageList.get(0);
        if (!(expandedMessage instanceof Map)) {
            log.log(Level.WARNING, "Expanded proxy observation message was not a JSON object");
            return;
        }

        // process statistics
        if (statistics != null) {
            Object messageStatisticsList = ((Map<?,?>) expandedMessage).get(STATISTICS_PROPERTY_NAME);
            // A statistics value that is not a list is ignored without a warning.
            if (messageStatisticsList instanceof List) {
                if (((List<?>) messageStatisticsList).size() == 0) {
                    log.log(Level.WARNING, "No values specified for proxy observation statistics object.");
                } else {
                    if (((List<?>) messageStatisticsList).size() > 1) {
                        log.log(Level.WARNING, "Taking only first object for proxy observation statistics object.");
                    }
                    Object messageStatistics = ((List<?>) messageStatisticsList).get(0);
                    if (messageStatistics instanceof Map) {
                        for (Entry<?, ?> statsProperty : ((Map<?, ?>) messageStatistics).entrySet()) {
                            String key = String.valueOf(statsProperty.getKey());
                            if (!isStatsKeyToBeProcessed(key)) continue;
                            // in expanded form, values in JSON-LD will be wrapped in a JSON list
                            Object valueObj = getSingleValue(statsProperty);
                            if (valueObj != null) {
                                if (valueObj instanceof Number) {
                                    // Fractions are truncated and large longs wrap.
                                    int value = ((Number) valueObj).intValue();
                                    // Keys repeated across messages are overwritten, so the last
                                    // message wins.
                                    statistics.put(key, value);
                                } else {
                                    log.log(Level.WARNING, new StringBuilder("Non-numeric value found for proxy observation statistics key: ").append(key).toString());
                                }
                            }
                        }
                    }
                }
            }
        }

        // process resources
        if (resources != null) {

            // update order only if empty (meaning it was not provided by the caller)
            if (fieldOrder.isEmpty()) {
                // fieldOrder must be non-null whenever resources is non-null. It is filled only
                // while empty, so the first message that yields an order fixes it for all later
                // messages.
                Object messagePropertyOrder = ((Map<?, ?>) expandedMessage).get(RESOURCES_PROPERTY_ORDER_NAME);
                if (messagePropertyOrder instanceof List) {
                    for(Object entry : (List<?>) messagePropertyOrder){
                        if(entry instanceof Map){
                            for(Entry<?,?> e : ((Map<?,?>) entry).entrySet()){
                                Object v = e.getValue();
                                if (v instanceof List){
                                    for(Object i : ((List<?>) v)){
                                        if (i instanceof Map){
                                            // Appends each referenced node's @id in list order, so
                                            // the column order follows the message's order list.
                                            fieldOrder.add((String) ((Map<?,?>) i).get(JSONLD_ID_KEY));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    log.log(Level.WARNING, "Proxy observation message resources property order property was not a JSON list");
                }
            }

            // update resources
            Object messageResources = ((Map<?, ?>) expandedMessage).get(RESOURCES_PROPERTY_NAME);
            if (messageResources instanceof List) {
                for (Object entry : (List<?>) messageResources) {
                    if (!(entry instanceof Map)) {
                        log.log(Level.WARNING, "Proxy observation resource was not a JSON object");
                        continue;
                    }
                    // each resource is a table row
                    Map<String, String> row = new HashMap<String, String>();
                    // each resource has a count (number of occurrences or frequency, depending on application)
                    int count = 1;
                    for (Entry<?, ?> resourceProperty : ((Map<?,?>) entry).entrySet()) {
                        String key = String.valueOf(resourceProperty.getKey());
                        if (!isResourceKeyToBeProcessed(key)) continue;
                        // in expanded form, values in JSON-LD will be wrapped in a JSON list
                        Object value = getSingleValue(resourceProperty);
                        if (value != null) {
                            if (COUNT_PROPERTY_NAME.equals(key)) {
                                if (value instanceof Number) {
                                    // intValue truncates, so 2.7 becomes 2. A non-numeric count
                                    // leaves the default weight of 1.
                                    count = ((Number) value).intValue();
                                }
                            } else {
                                row.put(key, String.valueOf(value));
                            }
                        }
                    }
                    // Multiset.add merges rows with equal key/value maps, including rows from
                    // earlier messages, by summing their counts. A count of 0 adds nothing, and a
                    // negative count makes Guava throw IllegalArgumentException.
                    resources.add(row, count);
                }
            } else {
                log.log(Level.WARNING, "Proxy observation message resources property was not a JSON list");
            }
        }
    }

    private static Object getSingleValue(Entry<?, ?> property) {
        Object values = property.getValue();
        if (!(values instanceof List)) {
            return null;
        }
        if (((List<?>) values).size() == 0) {
            return null;
        }
        if (((List<?>) values).size() > 1){
            log.log(Level.WARNING, new StringBuilder("Taking only first value for proxy observation key: ").append(property.getKey()).toString());
        }
        Object valueObj = ((List<?>) values).get(0);
        if (!(valueObj instanceof Map)) {
            return null;
        }
        return ((Map<?, ?>) valueObj).get(JSONLD_VALUE_KEY);
    }

    private static boolean isResourceKeyToBeProcessed(String key) {
        // The count key is read as the row weight. Every key outside the intercept namespace
        // becomes a column of the row's identity.
        return COUNT_PROPERTY_NAME.equals(key) || isResourceKeyPartOfId(key);
    }

    private static boolean isResourceKeyPartOfId(String key) {
        // JSON-LD keywords such as "@id" or "@type" pass this test but are dropped later, because
        // their values are not lists of value objects.
        return !key.startsWith(INTERCEPT_NAMESPACE);
    }

    private static boolean isStatsKeyToBeProcessed(String key) {
        // process only proxy-specific statistics
        return key.startsWith(INTERCEPT_NAMESPACE);
    }

}
