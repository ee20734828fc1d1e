package com.ibm.greenhat.examples.stubreporter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.greenhat.examples.stubreporter.model.Domain;
import com.ibm.greenhat.examples.stubreporter.model.Server;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fills a Server's model from the control panel at its URL: GET URL/domains answers the domains
 * as JSON, each with its environments, components, operations, stubs and their live instances.
 */
public class RTCPStubDataGatherer {

	private final Server server;

	public RTCPStubDataGatherer(Server server) {
		this.server = server;
	}

	/** Throws when the control panel cannot be read, such as when it refuses the security token. */
	public void populate() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl().replaceFirst("/*$", "/domains"))
				.openConnection();
		if (server.getSecurityToken() != null) {
			connection.setRequestProperty("Authorization", "Bearer " + server.getSecurityToken());
		}
		Domain[] domains;
		try (InputStream in = connection.getInputStream()) {
			domains = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
					.readValue(in, Domain[].class);
		}
		for (Domain domain : domains) {
			Domain held = server.addDomain(domain);
			if (held != domain) {
				held.getEnvironments().addAll(domain.getEnvironments());
			}
		}
	}
}
