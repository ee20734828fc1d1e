/*
 * Serves predefined KairosDB queries as JSON under /predefined-queries/. The /domains subpath
 * returns the domain names of the last week, while /1-week and /1-year return usage series,
 * narrowed to one domain when a domain parameter is given. Unknown subpaths get a 404 and failed
 * queries get a 500, both with plain-text bodies written to the same UTF-8 writer.
 */
package com.ibm.greenhat.metric.server.rest;

import com.ibm.greenhat.metric.server.kairosdb.KairosDBClientImpl;
import com.ibm.greenhat.metric.server.metric.query.MetricQueryService;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/predefined-queries/*")
public class PredefinedMetricQueriesServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(PredefinedMetricQueriesServlet.class.getName());

	/**
	 * Each instance builds its own service and KairosDB client.
	 */
	private final MetricQueryService queryService = new MetricQueryService(new KairosDBClientImpl());

	protected void doGet(HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		if (req.getHeader("Origin") != null) resp.setHeader("Access-Control-Allow-Origin", "*");
		resp.setContentType("application/json");

		ServletOutputStream outputStream = resp.getOutputStream();
		try (OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {

			// The part after /predefined-queries, for example "/1-week"; empty for the base path.
			String subpath = req.getPathInfo() == null ? "" : req.getPathInfo();
			try {
				if (subpath.equals("/domains")) {
					getDomains(writer);
				} else {
					// An absent parameter gives null, which makes the query cover all domains.
					final String domainName = req.getParameter("domain");
					logger.fine(MessageFormat.format("Running query named {0} for domain {1}", subpath, domainName));
					// Subpaths other than /1-week and /1-year raise IllegalArgumentException,
					// which is answered with 404.
					getResultsForSubpathAndDomain(subpath, domainName, writer);
				}
			} catch (IllegalArgumentException e) {
				// A request to the base path has an empty subpath, which falls through to the
				// query switch and so also ends here.
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				resp.setContentType("text/plain");
				writer.append(e.getMessage()).append('\n');
			} catch (MetricQueryService.FailedToQueryDataException e) {
				logger.log(Level.FINE, "Exception caught when processing request " + req.getRequestURI(), e);
				sendErrorResponse(e, resp, writer);
			}
		}
	}

	protected void getResultsForSubpathAndDomain(final String subpath, final String domainName, Writer writer)
			throws IOException, MetricQueryService.FailedToQueryDataException {
		queryService.getResultsForQueryNameAndDomain(subpath, domainName, writer);
	}

	protected void getDomains(Writer writer) throws IOException, MetricQueryService.FailedToQueryDataException {
		queryService.getDomainsFromTheLastWeek(writer);
	}

	/**
	 * Public, so DomainsServlet can share it.
	 */
	public static void sendErrorResponse(MetricQueryService.FailedToQueryDataException e, HttpServletResponse resp,
			OutputStreamWriter writer) throws IOException {

		resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		resp.setContentType("text/plain");

		// Walks the cause chain and writes one message per line. For a failed domain parse that is
		// the service's message, then the parser's, then the JSON error's. A null message is
		// written as the text null, following Writer.append.
		Throwable throwableToPrint = e;
		do {
			writer.append(throwableToPrint.getMessage());
			writer.append('\n');

			throwableToPrint = throwableToPrint.getCause();
		} while (throwableToPrint != null);
	}
}
