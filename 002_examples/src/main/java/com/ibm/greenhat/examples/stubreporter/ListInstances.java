/*
 * Prints a tab-separated listing of live stub instances held by a server. main registers the
 * server's own arguments plus a raw-output switch, parses the command line, has
 * RTCPStubDataGatherer fill the server model, then calls generateReport on standard output.
 * generateReport walks domains, environments and components, and processStubs writes one row for
 * each instance of each stub on a component or on one of its operations.
 */
package com.ibm.greenhat.examples.stubreporter;

import com.ibm.greenhat.examples.stubreporter.model.Component;
import com.ibm.greenhat.examples.stubreporter.model.Domain;
import com.ibm.greenhat.examples.stubreporter.model.Environment;
import com.ibm.greenhat.examples.stubreporter.model.Operation;
import com.ibm.greenhat.examples.stubreporter.model.Server;
import com.ibm.greenhat.examples.stubreporter.model.StubDefinition;
import com.ibm.greenhat.examples.stubreporter.model.StubInstance;
import com.ibm.greenhat.examples.util.Argument;
import com.ibm.greenhat.examples.util.ArgumentParser;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.List;

public class ListInstances {

	/**
	 * Static state shared with generateReport, which reads its value, so parsing must happen
	 * before a report is generated.
	 */
	private static Argument headerSwitch = new Argument("r", "raw", "Just show raw output", true, false);

	public static void main(String[] args) {

		ArgumentParser argParser = new ArgumentParser("List live stub instances");

		Server server = new Server();

		argParser.addArguments(server.getArgs());

		argParser.addArgument(headerSwitch);

		try {

			argParser.parse(args);

			RTCPStubDataGatherer gather = new RTCPStubDataGatherer(server);

			gather.populate();

			generateReport(server, System.out);

		} catch (Exception e) {
			// Any exception from parsing, gathering or writing prints its message and ends the
			// program with exit status 2.
			System.err.println("ERROR: " + e.getMessage() + "\n");
			System.exit(2);
		}

	}

	public static void generateReport(Server server, OutputStream os) throws Exception {

		// The header line is left out when raw output is requested
		if (headerSwitch.getValue() == null) {
			os.write("Domain\tEnvironment\tComponent\tOperation\tName\tVersion\tStatus\n".getBytes());
		}

		List<Domain> domainList = server.getDomains();
		for (Domain domain : domainList) {
			List<Environment> envList = domain.getEnvironments();
			for (Environment env : envList) {
				List<Component> compList = env.getComponents();
				for (Component comp : compList) {
					// Stubs attached directly to the component are listed before the stubs of each
					// of its operations.
					processStubs(os, domain, env, comp.getStubs());
					List<Operation> opList = comp.getOperations();
					for (Operation op : opList) {
						processStubs(os, domain, env, op.getStubs());
					}
				}
			}
		}
	}

	private static void processStubs(OutputStream os, Domain domain, Environment env, List<StubDefinition> stubList)
			throws IOException {
		for (StubDefinition stub : stubList) {
			List<StubInstance> instanceList = stub.getInstances();
			for (StubInstance instance : instanceList) {
				// The component and operation columns come from the stub itself, not from the loop
				// variables; a stub with no instances writes no row.
				String details = MessageFormat.format("{0}\t{1}\t{2}\t{3}\t{4}\t{5}\t{6}\n", domain.getName(),
						env.getName(), stub.getComponent(), stub.getOperation(), stub.getName(), stub.getVersion(),
						instance.getStatus());
				os.write(details.getBytes());
			}
		}

	}
}
