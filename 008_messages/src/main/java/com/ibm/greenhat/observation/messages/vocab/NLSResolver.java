/*
 * Looks up display text, data type and aggregation by URI.
 */
package com.ibm.greenhat.observation.messages.vocab;

public interface NLSResolver {
    public String getDisplayValue(String uri);
    
    public String getDataType(String keyUri);
    
    public String getAggregation(String keyUri);
}
