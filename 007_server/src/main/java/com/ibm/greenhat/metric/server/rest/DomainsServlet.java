/*
 * Answers GET on /domains/ with a JSON array of the domain names seen in the last week, fetched
 * through a MetricQueryService over KairosDB and written as UTF-8. When the query fails, it logs
 * at FINE and reuses PredefinedMetricQueriesServlet's error response, a 500 plain-text body that
 * lists the exception chain.
 */
package com.ibm.greenhat.metric.server.rest;

import com.ibm.greenhat.metric.server.kairosdb.KairosDBClientImpl;
import com.ibm.greenhat.metric.server.metric.query.MetricQueryService;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/domains/")
public class DomainsServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(DomainsServlet.class.getName());

	/**
	 * Each servlet instance builds its own service and KairosDB client when it is constructed.
	 */
	private final MetricQueryService queryService = new MetricQueryService(new KairosDBClientImpl());

	protected void doGet(HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		// Any cross-origin caller may read the response; the header is added only when the request
		// carries an Origin.
		if (req.getHeader("Origin") != null) resp.setHeader("Access-Control-Allow-Origin", "*");
		resp.setContentType("application/json");

		ServletOutputStream outputStream = resp.getOutputStream();
		try (OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {

			try {
				getDomains(writer);
			} catch (MetricQueryService.FailedToQueryDataException e) {
				logger.log(Level.FINE, "Exception caught when processing request " + req.getRequestURI(), e);
				sendErrorResponse(e, resp, writer);
			}
		}
	}

	/**
	 * Protected, so a subclass can replace where the domain list comes from.
	 */
	protected void getDomains(Writer writer) throws IOException, MetricQueryService.FailedToQueryDataException {
		queryService.getDomainsFromTheLastWeek(writer);
	}

	private static void sendErrorResponse(MetricQueryService.FailedToQueryDataException e, HttpServletResponse resp,
			OutputStreamWriter writer) throws IOException {
		PredefinedMetricQueriesServlet.sendErrorResponse(e, resp, writer);
	}
}
