/*
 * Runs KairosDB as a separate Java process for the lifetime of this servlet and serves no requests
 * itself. init reads the bundled kairosdb.properties, overlays datastore, Jetty and telnet
 * settings taken from JNDI, and writes the result into a new temp directory. It also runs the
 * bundled logback.xml through an XSL into that directory when the file exists, then builds the
 * command line and starts the child. The child and the temp paths live in volatile fields shared
 * by init, destroy and the tidy methods, and each tidy step nulls its field before acting so a
 * repeated call does nothing.
 */
package com.ibm.greenhat.kairosdb.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class KairosWrapper extends GenericServlet {

    private static final String FILE_LOGBACK_CONFIGURATION = "logback.xml";

    private static final String FOLDER_LOGGING = "logging";
	
	private static final String PROPERTY_LOG_LEVEL = "log.level";
	
    private static final String PROPERTY_LOG_DIR = "log.dir";

	private static final Logger logger = Logger.getLogger(KairosWrapper.class.getName());

    /**
     * A jar in /WEB-INF/lib whose name starts with this prefix is passed to the child as its
     * -javaagent, and exactly one such jar must exist.
     */
    private static final String JAVAAGENT_FILENAME_PREFIX = "it-kairosdb-manager";

    private static final long serialVersionUID = 1L;

    /**
     * Removed from the child's environment so the container's class path and JVM option variables
     * do not leak into the KairosDB JVM.
     */
    private static final Collection<String> BLACK_LIST_ENV_PROPERTIES = Arrays.asList("CLASSPATH", "IBM_JAVA_OPTIONS",
            "JAVA_TOOL_OPTIONS", "_classload_hook", "_JAVA_OPTIONS");

    private static final String FILE_SEPARATOR_WINDOWS = "\\";

    private static final String KAIROSDB_BASE_DIR = "/WEB-INF/kairosdb";

    private static final String PROPERTY_JAVA_HOME = "java.home";

    private static String java() {
        // Windows is recognised by a backslash file separator; javaw.exe is preferred there, and
        // java.exe is returned without any existence check.
        if (FILE_SEPARATOR_WINDOWS.equals(File.separator)) {
            // windows
            String path = System.getProperty(PROPERTY_JAVA_HOME) + "\\bin\\javaw.exe";
            if (new File(path).exists()) {
                return path;
            }
            return System.getProperty(PROPERTY_JAVA_HOME) + "\\bin\\java.exe";
        }
        // unix
        return System.getProperty(PROPERTY_JAVA_HOME) + "/bin/java";
    }

    /**
     * The child process, null before init and after tidyProcess; volatile so a value written in
     * init is visible to destroy on another thread.
     */
    private transient volatile Process process;

    private transient volatile File overlayPropertiesFile;

    private transient volatile File overlayDir;

    /**
     * Both logging fields stay null when no logback.xml was found in the war.
     */
    private transient volatile File overlayLogConfigFile;

    private transient volatile File overlayLogDir;

    @Override
    public void destroy() {
        // The child is stopped before its properties file and class path folder are deleted.
        tidyProcess();
        tidyFiles();
    }

    @Override
    public void init() throws ServletException {
		logger.fine("Starting KairosDB wrapper");
        // Lets the finally block delete the temp files on every failure before the process starts,
        // including ServletException and AssertionError.
        boolean started = false;
        try {
            Properties overlay = new Properties();
            try (InputStream stream = getServletContext()
                    .getResourceAsStream(KAIROSDB_BASE_DIR + "/conf/kairosdb.properties")) {
                overlay.load(stream);
            }
            // Throws ServletException when JNDI names neither datastore; no files exist yet at
            // that point.
            overlayProperties(overlay);

            File dir = Files.createTempDirectory("kairos_manager").toFile();
            // deleteOnExit runs in reverse order of registration, so registering the directory
            // before its children lets the JVM delete the children first.
            dir.deleteOnExit();
            overlayDir = dir;
            File file = new File(dir, "kairosdb.properties");
            file.deleteOnExit();
            overlayPropertiesFile = file;
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Must be written and the field set before createCommandArguments, which passes
                // this path with -p.
                overlay.store(out, null);
            }
            // Shadows the field; it stays null when there is no logging configuration, and the
            // class path then omits it.
            File overlayLogDir = null;
            File logFile = getLogConfigurationFile();
            if (logFile != null) {
                overlayLogDir = new File(dir, FOLDER_LOGGING);
                overlayLogDir.mkdir();
                overlayLogDir.deleteOnExit();
                this.overlayLogDir = overlayLogDir;
                File overlayLogConfigFile = new File(overlayLogDir, FILE_LOGBACK_CONFIGURATION);
                // Placing the transformed logback.xml in a folder that goes on the child's class
                // path lets logback find it at the class path root.
                transformLogConfiguration(logFile, overlayLogConfigFile);
                overlayLogConfigFile.deleteOnExit();
                this.overlayLogConfigFile = overlayLogConfigFile;
            }
            
            List<String> command = createCommandArguments(overlayLogDir);
            log("Start kairosdb " + command.toString());
            ProcessBuilder pb = new ProcessBuilder(command);
            // Only output and error are inherited; stdin stays a pipe, which tidyProcess uses to
            // send the stop command.
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            pb.environment().keySet().removeAll(BLACK_LIST_ENV_PROPERTIES);
            this.process = pb.start();
            started = true;
        } catch (IOException i) {
            throw new ServletException(i);
        } finally {
            if (!started) {
                tidyFiles();
            }
        }
    }

    /**
     * Returns null, after logging, when either the logging folder or its logback.xml is missing;
     * the resource path starts with "/", so MalformedURLException is treated as impossible.
     */
    private File getLogConfigurationFile() {
        File file;
        try {
            URL folder = getServletContext().getResource(KAIROSDB_BASE_DIR + "/conf/" + FOLDER_LOGGING);
            // A war without the logging folder gives no resource at all.
            if (folder == null) {
                logger.severe(MessageFormat.format("KairosDB logging configuration folder {0} doesn''t exist. KairosDB logs will not be generated.", KAIROSDB_BASE_DIR + "/conf/" + FOLDER_LOGGING));
                return null;
            }
            file = new File(KairosWrapper.toFile(folder), FILE_LOGBACK_CONFIGURATION);
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
        if (!file.exists()) {
			logger.severe(MessageFormat.format("KairosDB logging configuration file {0} doesn''t exist. KairosDB logs will not be generated.", file.getAbsolutePath()));
            
            return null;
        }
        return file;
    }
    
    private void transformLogConfiguration(File inFile, File outFile) {
        try {
            // The stylesheet is resolved relative to this class's package, and any transform
            // failure becomes an AssertionError that init's finally still cleans up after.
            String systemId = getClass().getResource("logback.xsl").toURI().toASCIIString();
            Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(systemId));
            t.transform(new StreamSource(inFile), new StreamResult(outFile));
        } catch (TransformerFactoryConfigurationError | URISyntaxException | TransformerException e) {
            throw new AssertionError(e);
        }
	}

	/**
	 * JVM options come first, then -cp, the -D properties, the main class and finally the KairosDB
	 * arguments, because the launcher treats everything after the main class as program arguments.
	 */
	private List<String> createCommandArguments(File overlayLogDir) throws ServletException, AssertionError {
		try {
            List<String> command = new ArrayList<>();
            command.add(java());
            try {
                String debug = Jndi.lookup(Jndi.KAIROSDB_DEBUG_ADDRESS, String.class);
                // suspend=y makes the child wait for a debugger to attach before running.
                command.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=" + debug);
            } catch (IllegalArgumentException e) {
                // not configured
            }
            try {
                String javaopts = Jndi.lookup(Jndi.KAIROSDB_JAVA_OPTS, String.class);
                // Quotes are rejected because splitting on whitespace cannot keep a quoted value
                // together; for example " -Xmx1g  -Da=1" splits into "", "-Xmx1g" and "-Da=1", and
                // the empty first token is skipped.
                if (javaopts.contains("\"")) {
                    throw new ServletException(MessageFormat.format(
                            "JNDI key {0} contains quote which is not currently supported: {1}", Jndi.KAIROSDB_JAVA_OPTS,
                            javaopts));
                }
                for (String opt : javaopts.split("\\s+")) {
                    if (opt.length() > 0) {
                        command.add(opt);
                    }
                }
            } catch (IllegalArgumentException e) {
                // not configured
            }
            File lib = toFile(getServletContext().getResource("/WEB-INF/lib"));
            File[] javaagent = lib.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(JAVAAGENT_FILENAME_PREFIX) && name.endsWith(".jar");
                }
            });

            // listFiles returns null when the folder is missing, which happens when the war is not
            // expanded on disk.
            if (javaagent == null || javaagent.length != 1 || !javaagent[0].isFile()) {
                throw new ServletException(MessageFormat.format(
                        "Javaagent {0} doesn''t exist in {1} - maybe the war is not expanded?", JAVAAGENT_FILENAME_PREFIX,
                        lib));
            }
            command.add("-javaagent:" + javaagent[0].getAbsolutePath());
            File libs = toFile(getServletContext().getResource(KAIROSDB_BASE_DIR + "/lib"));
            if (!libs.isDirectory()) {
                throw new ServletException(MessageFormat.format(
                        "Library folder {0} doesn''t exist - maybe the war is not expanded?", libs));
            }
            String libsClasspathEntry = libs.getAbsolutePath() + File.separator + "*";
			command.addAll(Arrays.asList("-cp", overlayLogDir != null ? overlayLogDir.getAbsolutePath() + File.separator + File.pathSeparatorChar + libsClasspathEntry : libsClasspathEntry));
            
            String kairosdbLogDir = null;
            try {
            	kairosdbLogDir = Jndi.lookup(Jndi.KAIROSDB_LOG_DIR, String.class);
				logger.fine(MessageFormat.format("Attempting to set KairosDB logging directory to: {0}", kairosdbLogDir));
            } catch (IllegalArgumentException e) {
                // A relative JNDI value is made absolute below against the container's working
                // directory.
                kairosdbLogDir = System.getProperty("user.home");
				logger.warning(MessageFormat.format("No logging directory set. Attempting to set KairosDB logging directory to user.home: {0}", kairosdbLogDir));
            }
            addSystemProperty(command, PROPERTY_LOG_DIR, new File(kairosdbLogDir).getAbsolutePath());

            String kairosdbLogLevel = null;
            try {
            	kairosdbLogLevel = Jndi.lookup(Jndi.KAIROSDB_LOG_LEVEL, String.class);
				logger.fine(MessageFormat.format("Attempting to set KairosDB logging level to: {0}", kairosdbLogLevel));
            } catch (IllegalArgumentException e) {
            	kairosdbLogLevel = "INFO";
				logger.warning(MessageFormat.format("No KairosDB logging level set. Attempting to set KairosDB logging level to: {0}", kairosdbLogLevel));
            }
            addSystemProperty(command, PROPERTY_LOG_LEVEL, kairosdbLogLevel);

            command.add("org.kairosdb.core.Main");
            command.addAll(Arrays.asList("-c", "run"));
            // overlayPropertiesFile must already be set, as init does, or this line throws
            // NullPointerException.
            command.addAll(Arrays.asList("-p", this.overlayPropertiesFile.getAbsolutePath()));
            return command;
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
	}
	
	private boolean addSystemProperty(List<String> command, String name, String value) {
		return command.add("-D" + name + "=" + value);
	}
    
    /**
     * Falls back to the raw URL path when the URL is not a valid URI; for example "file:/a b/x"
     * fails toURI because of the space and yields "/a b/x".
     */
    private static File toFile(URL resource) {
        try {
            return new File(resource.toURI());
        } catch (URISyntaxException e) {
            return new File(resource.getPath());
        }
    }

    private void overlayProperties(Properties overlay) throws ServletException {
        try {
            // Cassandra takes precedence, and H2 is consulted only when the Cassandra host list
            // cannot be looked up.
            String cassandra = Jndi.lookup(Jndi.KAIROSDB_CASSANDRA_HOST_LIST, String.class);
            overlay.setProperty("kairosdb.service.datastore", "org.kairosdb.datastore.cassandra.CassandraModule");
            overlay.setProperty("kairosdb.datastore.cassandra.host_list", cassandra);

        } catch (IllegalArgumentException e1) {
            try {
                String h2 = Jndi.lookup(Jndi.KAIROSDB_H2_DATABASE_PATH, String.class);
                overlay.setProperty(
                        "kairosdb.service.datastore", "org.kairosdb.datastore.h2.H2Module");
                overlay.setProperty("kairosdb.datastore.h2.database_path", h2);
            } catch (IllegalArgumentException e2) {
                throw new ServletException("Either H2 or Cassandra must be configured in JNDI");
            }
        }
		// Not caught here, so a missing or malformed Jetty URL leaves init with
		// IllegalArgumentException.
		URL bind = Jndi.lookup(Jndi.KAIROSDB_JETTY_URL, URL.class);
        int port = bind.getPort();
        overlay.setProperty("kairosdb.jetty.port", Integer.toString(port != -1 ? port : bind.getDefaultPort()));
        overlay.setProperty("kairosdb.jetty.address", bind.getHost());
        try {
            overlay.setProperty("kairosdb.jetty.static_web_root",
                    getServletContext().getResource(KAIROSDB_BASE_DIR + "/webroot").toString());
        } catch (MalformedURLException e) {
            // can't happen - passing in known good string
            throw new AssertionError(e);
        }
        // Overrides any telnet service value from the bundled file with an empty one.
        overlay.setProperty("kairosdb.service.telnet", "");
    }

    private void tidyProcess() {
        Process p = this.process;
        if (p != null) {
            this.process = null;
            try {
                // exitValue throws IllegalThreadStateException while the child runs, which selects
                // the stop path below.
                int exit = p.exitValue();
                log("Warning kairosdb already stopped with exitValue " + exit);
            } catch (IllegalThreadStateException s) {
                // still running
                try {
                    OutputStream out = p.getOutputStream();
                    out.write(Commands.STOP);
                    out.close();
                    // Closing stdin after the stop bytes sends them to the child, and waitFor
                    // blocks destroy until it exits.
                    p.waitFor();
                } catch (IOException e) {
                    log("Error occurred stopping kairosdb", e);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the container thread still sees it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void tidyFiles() {
    	// Files are deleted before their directories because File.delete does nothing on a
    	// non-empty directory.
    	File logConfigFile = this.overlayLogConfigFile;
    	if (logConfigFile != null) {
    		this.overlayLogConfigFile = null;
    		logConfigFile.delete();
    	}

    	File propertiesFile = this.overlayPropertiesFile;
        if (propertiesFile != null) {
            this.overlayPropertiesFile = null;
            propertiesFile.delete();
        }
        
		File logDir = this.overlayLogDir;
		if (logDir != null) {
			this.overlayLogDir = null;
			logDir.delete();
		}

        File dir = this.overlayDir;
        if (dir != null) {
            this.overlayDir = null;
            dir.delete();
        }
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        // this servlet handles no requests
        throw new ServletException();
    }

}
