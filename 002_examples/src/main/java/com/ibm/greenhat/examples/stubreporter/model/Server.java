/*
 * Holds a test control panel server's command-line options and the domains found on it. A parser
 * fills in the values of the Argument objects returned by getArgs; getUrl and getSecurityToken
 * then read those values, which are null when unset.
 */
package com.ibm.greenhat.examples.stubreporter.model;

import com.ibm.greenhat.examples.util.Argument;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Server {
	private final Argument serverUrl = new Argument("u", "serverUrl",
			"URL of Rational Test Control Panel", false, true);
	private final Argument securityToken = new Argument("st", "securityToken",
			"Security token for authentication when domain security is enabled",
			false, false);
	private final List<Argument> args = new LinkedList<Argument>();
	{
		args.add(serverUrl);
		args.add(securityToken);
	}

	public List<Argument> getArgs() {
		return args;
	}

	public String getUrl() {
		return serverUrl.getValue();
	}

	public String getSecurityToken() {
		return securityToken.getValue();
	}

	private List<Domain> domains;

	synchronized public List<Domain> getDomains() {
		if (domains == null) {
			domains = new ArrayList<Domain>();
		}
		return domains;
	}

	/**
	 * Returns the stored domain equal to the given one if there is one, so callers share a single
	 * instance; otherwise it stores and returns the given domain.
	 */
	public Domain addDomain(Domain domain) {
		int indexOf = getDomains().indexOf(domain);
		if (indexOf != -1) {
			return domains.get(indexOf);
		}
		domains.add(domain);
		return domain;
	}

}
