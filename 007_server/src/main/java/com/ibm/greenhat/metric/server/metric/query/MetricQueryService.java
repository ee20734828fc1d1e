/*
 * Builds KairosDB query documents as JSON text, sends them through a KairosDBClient and streams
 * the response into a caller's Writer, which is closed once the copy ends. Predefined queries are
 * picked by a subpath name and can be narrowed to one domain tag. The domain listing buffers the
 * whole response in a StringWriter whose close parses it with DomainQueryResultParser and writes
 * only the names as a JSON array. Client, I/O and parse errors all reach callers as
 * FailedToQueryDataException.
 */
package com.ibm.greenhat.metric.server.metric.query;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.greenhat.metric.server.kairosdb.KairosDBClient;
import com.ibm.greenhat.metric.server.metric.query.internal.DomainQueryResultParser;
import com.ibm.greenhat.metric.server.util.Json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * <em>Does not</em> need to know about servlets.
 *
 */
public class MetricQueryService {
	private final KairosDBClient client;

	public MetricQueryService(KairosDBClient client) {
		this.client = client;
	}

	/**
	 * Asks for the raw rtvs.stub.evt_in series of the last week with no tag filter or aggregator,
	 * so the response carries the domain tag values that DomainQueryResultParser reads.
	 */
	public String getQueryForDomainsForOneWeek() {
		return new StringBuilder()
				.append("{")
				.append("   \"start_relative\": {")
				.append("       \"value\": \"1\",")
				.append("       \"unit\": \"weeks\"")
				.append("   },")
				.append("   \"metrics\": [")
				.append("       {")
				.append("          \"name\": \"rtvs.stub.evt_in\"")
				.append("       }")
				.append("   ]")
				.append("}")
				.toString();
	}

	public void getDomainsFromTheLastWeek(Writer writer) throws FailedToQueryDataException {
		String query = getQueryForDomainsForOneWeek();

		// performQuery closes its writer after copying, so overriding close is what turns the
		// fully buffered reply into a domain list. The parse exception is not an IOException, so
		// it and write errors are wrapped in an unchecked exception. That exception passes through
		// performQuery, whose catch takes only KairosDB and I/O errors.
		Writer intermediateWriter = new StringWriter() {
			@Override
			public void close() throws IOException {
				super.close();

				String queryResponse = toString();
				try {
					extractDomains(queryResponse, writer);
				} catch (DomainQueryResultParser.UnableToParseDomainsResponseException | IOException e) {
					throw new WrappedCheckedException(e);
				}
			}
		};

		try {
			performQuery(query, intermediateWriter);
		} catch (WrappedCheckedException e) {
			throw new FailedToQueryDataException(e.getCause());
		}
	}

	/**
	 * Writes a JSON array of names such as ["a","b"], or [] when the response holds no domain
	 * tags.
	 */
	private void extractDomains(String in, Writer out)
			throws DomainQueryResultParser.UnableToParseDomainsResponseException, IOException {
		DomainQueryResultParser resultParser = DomainQueryResultParser.parse(in);

		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.writeValue(out, resultParser.getDomains());
	}

	/**
	 * @return json for query for domain by domain data
	 */
	public String getQueryByName(String queryName) {
		return getQueryByNameForDomain(queryName, null);
	}

	/**
	 * @param domainName Name of the domain - or {@code null} for all domains
	 * @return json for query for domain by domain data
	 */
	public String getQueryByNameForDomain(String queryName, String domainName) {
		// The quoted literal from Json.quote is spliced into the query text as it stands; null
		// stays null to mean no domain filter.
		final String domainNameJsonString;
		if (domainName == null) {
			domainNameJsonString = null;
		} else {
			domainNameJsonString = Json.quote(domainName);
		}

		// A null queryName throws NullPointerException here, since a switch on a String
		// dereferences it. For example, "/1-week" samples each aggregator per 1 hour over the last
		// 1 week, and "/1-year" samples per 1 day over 1 year.
		switch (queryName) {
		case "/1-week":
			return buildQuery(1, "\"hours\"", "\"1\"", "\"weeks\"", domainNameJsonString);
		case "/1-year":
			return buildQuery(1, "\"days\"", "\"1\"", "\"years\"", domainNameJsonString);
		default:
			// Callers answer this with a 404; any other name, the empty string included, lands
			// here.
			throw new IllegalArgumentException("Unrecognised subpath");
		}
	}

	private String buildQuery(int samplingValue, final String samplingUnit, final String startRelativeValue, final String startRelativeUnit, final String domainNameJsonString) {
		String evtInMetricQuery = buildQueryForMetric("\"rtvs.stub.evt_in\"", samplingValue, samplingUnit, domainNameJsonString);
		String evtMatchMetricQuery = buildQueryForMetric("\"rtvs.stub.evt_match\"", samplingValue, samplingUnit, domainNameJsonString);
		// Unlike the other two metrics, passthrough always has a tags object that filters type to
		// delay or error. The domain entry carries its own trailing comma, so the object stays
		// valid JSON when that entry is left out.
		String evtPassThroughQuery = "      {" +
				"         \"name\" : \"rtvs.stub.evt_passthrough\"," +
				"         \"tags\": {" +
				(domainNameJsonString != null ?
				"            \"domain\" : [" +  domainNameJsonString + "]," : "") +
				"             \"type\": [" +
				"               \"delay\"," +
				"               \"error\"" +
				"             ]" +
				"         }," +
				"         \"aggregators\" : [ {" +
				"            \"name\" : \"sum\"," +
				"            \"align_start_time\" : true," +
				"            \"start_time\" : 0," +
				"            \"sampling\" : {" +
				"               \"value\" : " + samplingValue + "," +
				"               \"unit\" : " + samplingUnit + "" +
				"            }" +
				"         }, {" +
				"            \"name\" : \"gaps\"," +
				"            \"align_start_time\" : true," +
				"            \"start_time\" : 0," +
				"            \"sampling\" : {" +
				"               \"value\" : " + samplingValue + "," +
				"               \"unit\" : " + samplingUnit + "" +
				"            }" +
				"         } ]" +
				"      }";

		return "{" +
				"      \"metrics\" : [" +
				evtInMetricQuery + "," +
				evtMatchMetricQuery + "," +
				evtPassThroughQuery +
				"      ]," +
				"      \"cache_time\" : 0," +
				"      \"start_relative\" : {" +
				"         \"value\" : " + startRelativeValue + "," +
				"         \"unit\" : " + startRelativeUnit + "" +
				"      }" +
				"   }";
	}

	/**
	 * Each metric gets a sum and a gaps aggregator with the same sampling and start alignment, so
	 * both series use the same buckets; the tags object is dropped entirely when no domain is
	 * given.
	 */
	private String buildQueryForMetric(String metricNameJsonString, int samplingValue, String samplingUnit, String domainNameJsonString) {
		return "      {" +
				"         \"name\" : " + metricNameJsonString + "," +
	            (domainNameJsonString == null ? "" :
				"         \"tags\" : {" +
	            "            \"domain\" : [" + domainNameJsonString + "]" +
				"         }," ) +
				"         \"aggregators\" : [ {" +
				"            \"name\" : \"sum\"," +
				"            \"align_start_time\" : true," +
				"            \"start_time\" : 0," +
				"            \"sampling\" : {" +
				"               \"value\" : " + samplingValue + "," +
				"               \"unit\" : " + samplingUnit + "" +
				"            }" +
				"         }, {" +
				"            \"name\" : \"gaps\"," +
				"            \"align_start_time\" : true," +
				"            \"start_time\" : 0," +
				"            \"sampling\" : {" +
				"               \"value\" : " + samplingValue + "," +
				"               \"unit\" : " + samplingUnit + "" +
				"            }" +
				"         } ]" +
				"      }";
	}

	public void getResultsForQueryName(String queryName, Writer writer) throws IOException, FailedToQueryDataException {
		String query = getQueryByName(queryName);
		performQuery(query, writer);
	}
	
	public void getResultsForQueryNameAndDomain(String queryName, String domainName, Writer writer) throws IOException, FailedToQueryDataException {
		String query = getQueryByNameForDomain(queryName, domainName);
		performQuery(query, writer);
	}

	/**
	 * Copies the response into writer and then closes writer, which for the domain listing is what
	 * triggers parsing. KairosDB status and I/O errors become FailedToQueryDataException.
	 * Unchecked exceptions, including the wrapper thrown by a closing writer, pass through, while
	 * try-with-resources still closes the Reader.
	 */
	protected void performQuery(String query, Writer writer) throws FailedToQueryDataException {
		try (Reader responseData = client.queryMetrics(query)) {

			int bufferSize = 1024 * 1024;
			char[] buffer = new char[bufferSize];
			// The first pass writes zero characters because read starts at 0; the loop ends when
			// read returns -1 at the end of the stream.
			for (int read = 0; read != -1; read = responseData.read(buffer)) {
				writer.write(new String(buffer, 0, read));
			}
			writer.close();
		} catch (KairosDBClient.UnexpectedKairosDBResponseCodeException | IOException e) {
			throw new FailedToQueryDataException(e);
		}
	}

	public class FailedToQueryDataException extends Exception {
		private static final long serialVersionUID = 1L;

		public FailedToQueryDataException(Throwable cause) {
			super("Could not retrieve usage metrics data", cause);
		}
	}

	/**
	 * Unchecked carrier that lets a checked exception out of Writer.close; only
	 * getDomainsFromTheLastWeek catches it.
	 */
	private static class WrappedCheckedException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public WrappedCheckedException(Exception cause) {
			super(cause);
		}
	}
}
