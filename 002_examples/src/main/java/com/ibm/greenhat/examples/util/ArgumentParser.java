/*
 * Parses command-line tokens against registered Argument objects and writes each value found back
 * into its Argument. Register arguments with addArgument or addArguments before calling parse.
 * Lookups use one map keyed by short identifier and one keyed by long identifier; the ordered set
 * drives the usage text and the required check.
 */
package com.ibm.greenhat.examples.util;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ArgumentParser {

	/**
	 * Two arguments compare equal only when they are the same instance; any other pair compares
	 * greater. So the TreeSet keeps arguments in the order they were added.
	 */
	static Comparator<Argument> comp = new Comparator<Argument>() {

		@Override
		public int compare(Argument o1, Argument o2) {
			return o1 == o2 ? 0 : 1;
		}

	};
	private Map<String, Argument> shortArg = new HashMap<String, Argument>();
	private Map<String, Argument> longArg = new HashMap<String, Argument>();
	private Set<Argument> unique = new TreeSet<Argument>(comp);
	private final String cmdDescription;

	public ArgumentParser(String cmdDescription) {
		this.cmdDescription = cmdDescription;
	}

	public void addArguments(List<Argument> args) {
		for (Argument arg : args) {
			addArgument(arg);
		}
	}

	public void addArgument(Argument arg) {
		Argument existing;

		// put returns the argument already registered under the same identifier, which signals a
		// clash.
		existing = shortArg.put(arg.getShortIdentifier(), arg);
		if (existing != null) {
			throw new RuntimeException("Argument clash, "
					+ arg.getShortIdentifier() + " already used as "
					+ existing.getLongIdentifier() + " ("
					+ existing.getDescription() + ")");
		}
		existing = longArg.put(arg.getLongIdentifier(), arg);
		if (existing != null) {
			throw new RuntimeException("Argument clash, "
					+ arg.getLongIdentifier() + " already used as "
					+ existing.getShortIdentifier() + " ("
					+ existing.getDescription() + ")");
		}
		unique.add(arg);
	}

	private void printUsage() {
		System.out.println(cmdDescription);
		if (unique.size() > 0) {
			System.out.println("Options:");

			for (Argument arg : unique) {
				System.out.println("\t--" + arg.getLongIdentifier() + "/-"
						+ arg.getShortIdentifier() + "\t"
						+ arg.getDescription()
						+ (arg.isRequired() ? "." : " (Optional)."));
			}
		}
	}

	public void parse(String[] args) throws Exception {
		if (args.length == 0) {
			printUsage();
			System.exit(0);
		}

		for (int i = 0; i < args.length;) {

			String cmdSwitch = args[i++];
			Argument arg = null;
			if (cmdSwitch.startsWith("--")) {
				arg = longArg.get(cmdSwitch.substring(2));
			} else if (cmdSwitch.startsWith("-")) {
				arg = shortArg.get(cmdSwitch.substring(1));
			}

			if (arg == null) {
				throw new Exception("Unknown argument " + cmdSwitch);
			} else if (!arg.isSwitch()) {
				arg.setValue(args[i++]);
			} else {
				// Marks a switch as present so the required check below sees a non-null value.
				arg.setValue("");
			}
		}
		for (Argument arg : unique) {
			if (arg.isRequired() && arg.getValue() == null) {
				throw new Exception("Missing argument --"
						+ arg.getLongIdentifier() + "/-"
						+ arg.getShortIdentifier());
			}
		}
	}
}
