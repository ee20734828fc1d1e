/*
 * Turns a KairosDB query response into the list of values of its domain tag, read from the first
 * result of the first query.
 */
package com.ibm.greenhat.metric.server.metric.query.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainQueryResultParser {
	private static final Logger log = Logger.getLogger(DomainQueryResultParser.class.getName());
	private final List<String> domains;

	private DomainQueryResultParser(List<String> domains) {
		this.domains = domains;
	}

	public List<String> getDomains() {
		return domains;
	}

	public static DomainQueryResultParser parse(String queryResponseString) throws UnableToParseDomainsResponseException {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode responseObject = objectMapper.readTree(new StringReader(queryResponseString));


			// path() gives a missing node rather than null for any absent step, and iterating a
			// missing node yields nothing. A response without this structure therefore gives an
			// empty list instead of an error.
			JsonNode domainsArray = responseObject.path("queries").path(0).path("results").path(0).path("tags").path("domain");

			List<String> domains = new ArrayList<>();
			for (JsonNode domainString : domainsArray) {
				domains.add(domainString.asText());
			}

			return new DomainQueryResultParser(domains);
		} catch (IOException e) {
			// Only unreadable JSON reaches here; the whole response text is logged before the
			// caller gets the wrapped error.
			log.log(Level.SEVERE, "Could not parse domain list: " + queryResponseString, e);
			throw new UnableToParseDomainsResponseException(e);
		}
	}

	public static class UnableToParseDomainsResponseException extends Exception {
		private static final long serialVersionUID = 1L;

		public UnableToParseDomainsResponseException(Exception cause) {
			super("Unable to parse list of domains", cause);
		}
	}
}
