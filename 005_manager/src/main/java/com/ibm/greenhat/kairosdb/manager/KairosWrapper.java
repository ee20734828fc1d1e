/*
 * Runs KairosDB as a separate child JVM whose lifetime follows this servlet's lifecycle. init
 * reads the war's bundled kairosdb.properties and overlays datastore and Jetty settings from JNDI.
 * It writes the result, plus a logback.xml rewritten by an XSL stylesheet, into a new temp
 * directory, then builds a java command line and starts the process. destroy stops that process by
 * writing Commands.STOP to its stdin and waiting, then deletes the temp files. The process and
 * temp-file fields are shared by init, tidyProcess and tidyFiles, and service rejects every
 * request.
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

    private static final String                 FILE_LOGBACK_CONFIGURATION         = "logback.xml";
    private static final String                 FOLDER_LOGGING                     = "logging";
    private static final String                 PROPERTY_LOG_LEVEL                 = "log.level";
    private static final String                 PROPERTY_LOG_DIR                   = "log.dir";
    private static final Logger                 logger                             = Logger.getLogger(KairosWrapper.class.getName());
    private static final String                 JAVAAGENT_FILENAME_PREFIX          = "com.ibm.greenhat.kairosdb.manager";
    private static final long                   serialVersionUID                   = 1L;
    /**
     * Removed from the child's environment in init so that classpath and JVM option variables set
     * for the server do not reach the KairosDB JVM.
     */
    private static final Collection<String>     BLACK_LIST_ENV_PROPERTIES          = Arrays.asList("CLASSPATH", "IBM_JAVA_OPTIONS", "JAVA_TOOL_OPTIONS",
            "_classload_hook", "_JAVA_OPTIONS");
    /**
     * Compared with File.separator in java() to detect Windows.
     */
    private static final String                 FILE_SEPARATOR_WINDOWS             = "\\";
    private static final String                 KAIROSDB_BASE_DIR                  = "/WEB-INF/kairosdb";
    private static final String                 PROPERTY_JAVA_HOME                 = "java.home";
    /**
     * Set only after pb.start() succeeds and cleared by tidyProcess; volatile so a value written
     * in init is visible to destroy running on another thread.
     */
    private transient volatile Process          process;
    /**
     * Each temp-file field is assigned right after its file or folder is created, so tidyFiles
     * deletes exactly what exists, even after a partial init.
     */
    private transient volatile File             overlayPropertiesFile;
    private transient volatile File             overlayDir;
    private transient volatile File             overlayLogConfigFile;
    private transient volatile File             overlayLogDir;

    /**
     * Launches the same runtime as the server, taken from java.home. On Windows it prefers
     * javaw.exe, which opens no console window, and falls back to java.exe; elsewhere it returns
     * bin/java without checking that it exists.
     */
    private static String java() {

        if (FILE_SEPARATOR_WINDOWS.equals(File.separator)) {
            String path = System.getProperty(PROPERTY_JAVA_HOME) + "\\bin\\javaw.exe";
            if (new File(path).exists()) {
                return path;
            }
            else {
                return System.getProperty(PROPERTY_JAVA_HOME) + "\\bin\\java.exe";
            }
        }
        else {
            return System.getProperty(PROPERTY_JAVA_HOME) + "/bin/java";
        }
    }

    @Override
    public void destroy() {
        // The child is stopped before its properties and log configuration files are deleted, so
        // they are not removed while it may still read them.
        tidyProcess();
        tidyFiles();
    }

    @Override
    public void init() throws ServletException {

        logger.fine("Starting KairosDB wrapper");

        // The finally block tidies only when this stays false, which also covers unchecked errors
        // such as an AssertionError from the transform, so partially created temp files are
        // removed.
        boolean started = false;
        try {
            Properties overlay = new Properties();
            try (InputStream stream = getServletContext().getResourceAsStream(KAIROSDB_BASE_DIR + "/conf/kairosdb.properties")) {
                overlay.load(stream);
            }
            // JNDI values replace the bundled ones before the properties are written out, so
            // KairosDB only ever sees the overlaid set.
            overlayProperties(overlay);

            File dir = Files.createTempDirectory("kairos_manager").toFile();
            // deleteOnExit is a fallback if destroy never runs; since such files are deleted in
            // reverse order of registration, registering the directory first makes it go last,
            // after the files inside it.
            dir.deleteOnExit();
            overlayDir = dir;

            File file = new File(dir, "kairosdb.properties");
            file.deleteOnExit();
            overlayPropertiesFile = file;

            try (FileOutputStream out = new FileOutputStream(file)) {
                overlay.store(out, null);
            }

            File logDir = null;
            // When this is null no logging folder is made, and logDir stays null so
            // createCommandArguments leaves it off the classpath.
            File logFile = getLogConfigurationFile();
            if (logFile != null) {
                logDir = new File(dir, FOLDER_LOGGING);
                logDir.mkdir();
                logDir.deleteOnExit();
                overlayLogDir = logDir;

                File logConfigFile = new File(logDir, FILE_LOGBACK_CONFIGURATION);
                transformLogConfiguration(logFile, logConfigFile);
                logConfigFile.deleteOnExit();
                overlayLogConfigFile = logConfigFile;
            }

            // Must come after overlayPropertiesFile is assigned, because the command's -p argument
            // reads that field.
            List<String> command = createCommandArguments(logDir);

            log("Start kairosdb " + command.toString());
            ProcessBuilder pb = new ProcessBuilder(command);
            // Pass the child process's stdout/stderr directly to the parent process's stdout/stderr
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            // Filter out any environment variables which affect java
            pb.environment().keySet().removeAll(BLACK_LIST_ENV_PROPERTIES);

            process = pb.start();
            // Set only once the process has started; any earlier exception leaves it false and
            // triggers tidyFiles.
            started = true;
        }
        catch (IOException e) {
            throw new ServletException(e);
        }
        finally {
            if (!started) {
                tidyFiles();
            }
        }
    }

    /**
     * Resolves WEB-INF/kairosdb/conf/logging/logback.xml as a file on disk, returning null after a
     * severe log if either the folder or the file is missing. toFile needs the war to be expanded
     * for the path to exist.
     */
    private File getLogConfigurationFile() {
        File file;
        try {
            URL resource = getServletContext().getResource(KAIROSDB_BASE_DIR + "/conf/" + FOLDER_LOGGING);
            // A war without the logging folder gives no resource at all.
            if (resource == null) {
                logger.severe(MessageFormat.format("KairosDB logging configuration folder {0} doesn''t exist. KairosDB logs will not be generated.", KAIROSDB_BASE_DIR + "/conf/" + FOLDER_LOGGING));
                return null;
            }
            file = new File(toFile(resource), FILE_LOGBACK_CONFIGURATION);
        }
        catch (MalformedURLException e) {
            // A malformed URL from getResource is treated as impossible and rethrown as an
            // AssertionError.
            throw new AssertionError(e);
        }

        if (!file.exists()) {
            logger.severe(MessageFormat.format("KairosDB logging configuration file {0} doesn''t exist. KairosDB logs will not be generated.", file.getAbsolutePath()));
            return null;
        }
        return file;
    }

    /**
     * Applies logback.xsl, found in this class's package, to the war's logback.xml and writes the
     * result to outFile. Any configuration, URI or transform failure becomes an AssertionError
     * rather than a ServletException.
     */
    private void transformLogConfiguration(File inFile, File outFile) {
        try {
            // The stylesheet is given by system ID rather than as a stream, so relative references
            // inside it resolve against its own location.
            String systemId = getClass().getResource("logback.xsl").toURI().toASCIIString();
            Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(systemId));
            t.transform(new StreamSource(inFile), new StreamResult(outFile));
        }
        catch (TransformerFactoryConfigurationError | URISyntaxException | TransformerException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Order matters: the java executable, optional debug agent, java_opts, -javaagent, -cp and -D
     * options must all come before the main class. Everything after org.kairosdb.core.Main is
     * passed to KairosDB itself. A missing optional JNDI key is detected by Jndi.lookup throwing
     * IllegalArgumentException.
     */
    private List<String> createCommandArguments(File logDir) throws ServletException, AssertionError {
        try {
            List<String> command = new ArrayList<>();
            command.add(java());

            try {
                String debug = Jndi.lookup("kairosdb/debug/address", String.class);
                // suspend=y makes the child wait for a debugger to attach at that address before
                // running any code.
                command.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=" + debug);
            }
            catch (IllegalArgumentException e) {
                // debug option isn't set - do nothing
            }

            try {
                String javaopts = Jndi.lookup("kairosdb/java_opts", String.class);
                // Options are split only on whitespace, so a quoted value containing spaces could
                // not be kept together; quotes are rejected instead. Example: " -Xmx1g  -Da=1"
                // splits to "", "-Xmx1g", "-Da=1", and the empty first piece is skipped by the
                // length check.
                if (javaopts.contains("\"")) {
                    throw new ServletException(MessageFormat.format("JNDI key {0} contains quote which is not currently supported: {1}", "kairosdb/java_opts", javaopts));
                }
                for (String opt : javaopts.split("\\s+")) {
                    if (opt.length() > 0) {
                        command.add(opt);
                    }
                }
            }
            catch (IllegalArgumentException e) {
                // java_opts isn't set - do nothing
            }

            File lib = toFile(getServletContext().getResource("/WEB-INF/lib"));
            File[] javaagent = lib.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    if ((name.startsWith(JAVAAGENT_FILENAME_PREFIX) && name.endsWith(".jar"))) {
                        return true;
                    }
                    return false;
                }

            });
            // Exactly one matching jar is required; none, several, or a null listing (lib not a
            // readable directory) all fail here.
            if (javaagent == null || javaagent.length != 1 || !javaagent[0].isFile()) {
                throw new ServletException(MessageFormat.format("Javaagent {0} doesn''t exist in {1} - maybe the war is not expanded?", JAVAAGENT_FILENAME_PREFIX, lib));
            }
            command.add("-javaagent:" + javaagent[0].getAbsolutePath());

            File libs = toFile(getServletContext().getResource(KAIROSDB_BASE_DIR + "/lib"));
            if (!libs.isDirectory()) {
                throw new ServletException(MessageFormat.format("Library folder {0} doesn''t exist - maybe the war is not expanded?", libs));
            }
            // A trailing "*" is the JVM classpath wildcard for every jar in that folder.
            String libsClasspathEntry = libs.getAbsolutePath() + File.separator + "*";
            
            command.addAll(Arrays.asList("-cp", logDir != null ? (logDir.getAbsolutePath() + File.separator + File.pathSeparatorChar + libsClasspathEntry) : libsClasspathEntry));

            String logDirPath;
            try {
                logDirPath = Jndi.lookup("kairosdb/logs/dir", String.class);
                logger.fine(MessageFormat.format("Attempting to set KairosDB logging directory to: {0}", logDirPath));
            }
            catch (IllegalArgumentException e) {
                // Without a configured directory the logs go to the server user's home directory.
                logDirPath = System.getProperty("user.home");
                logger.warning(MessageFormat.format("No logging directory set. Attempting to set KairosDB logging directory to user.home: {0}", logDirPath));
            }
            // A relative JNDI path is made absolute here, resolved against the server's working
            // directory.
            addSystemProperty(command, PROPERTY_LOG_DIR, new File(logDirPath).getAbsolutePath());

            String logLevel;
            try {
                logLevel = Jndi.lookup("kairosdb/logs/level", String.class);
                logger.fine(MessageFormat.format("Attempting to set KairosDB logging level to: {0}", logLevel));
            }
            catch (IllegalArgumentException e) {
                logLevel = "INFO";
                logger.warning(MessageFormat.format("No KairosDB logging level set. Attempting to set KairosDB logging level to: {0}", logLevel));
            }
            addSystemProperty(command, PROPERTY_LOG_LEVEL, logLevel);

            command.add("org.kairosdb.core.Main");
            command.addAll(Arrays.asList("-c", "run"));
            // Points KairosDB at the overlaid properties file rather than the copy inside the war.
            command.addAll(Arrays.asList("-p", overlayPropertiesFile.getAbsolutePath()));
            return command;
        }
        catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
    }

    private boolean addSystemProperty(List<String> command, String name, String value) {
        return command.add("-D" + name + "=" + value);
    }

    /**
     * toURI decodes escapes such as %20 into real characters. If the URL is not a valid URI, the
     * raw path is used, which keeps any escapes as they are.
     */
    private static File toFile(URL resource) {
        try {
            return new File(resource.toURI());
        }
        catch (URISyntaxException e) {}
        // if this fails, let's just hope the path is valid
        return new File(resource.getPath());
    }

    private void overlayProperties(Properties overlay) throws ServletException {
        try {
            String cassandra = Jndi.lookup("kairosdb/datastore/cassandra/host_list", String.class);
            overlay.setProperty("kairosdb.service.datastore", "org.kairosdb.datastore.cassandra.CassandraModule");
            overlay.setProperty("kairosdb.datastore.cassandra.host_list", cassandra);
        }
        catch (IllegalArgumentException e) {
            try {
                String h2 = Jndi.lookup("kairosdb/datastore/h2/database_path", String.class);
                overlay.setProperty("kairosdb.service.datastore", "org.kairosdb.datastore.h2.H2Module");
                overlay.setProperty("kairosdb.datastore.h2.database_path", h2);
            }
            catch (IllegalArgumentException e1) {
                throw new ServletException("Either H2 or Cassandra must be configured in JNDI");
            }
        }

        URL bind = Jndi.lookup("kairosdb/jetty/url", URL.class);
        int port = bind.getPort();
        overlay.setProperty("kairosdb.jetty.port", Integer.toString(port != -1 ? port : bind.getDefaultPort()));
        overlay.setProperty("kairosdb.jetty.address", bind.getHost());
        try {
            // KairosDB serves its static web content from the war's webroot folder, passed as a
            // URL string.
            overlay.setProperty("kairosdb.jetty.static_web_root", getServletContext().getResource(KAIROSDB_BASE_DIR + "/webroot").toString());
        }
        catch (MalformedURLException e) {
            throw new AssertionError(e);
        }

        // Disable telnet
        overlay.setProperty("kairosdb.service.telnet", "");
    }

    /**
     * The field is cleared before stopping so a second call does nothing. exitValue throws
     * IllegalThreadStateException while the process still runs; only then is Commands.STOP written
     * to its stdin, the stream closed and the exit awaited.
     */
    private void tidyProcess() {
        Process p = process;
        if (p != null) {
            process = null;
            try {
                int exit = p.exitValue();
                log("Warning kairosdb already stopped with exitValue " + exit);
            }
            catch (IllegalThreadStateException e) {
                try {
                    OutputStream out = p.getOutputStream();
                    out.write(Commands.STOP);
                    out.close();
                    p.waitFor();
                }
                catch (IOException e1) {
                    // On a write failure the error is logged and the process is not waited for.
                    log("Error occurred stopping kairosdb", e1);
                }
                catch (InterruptedException e1) {
                    // Restores the interrupt flag and returns without waiting further for the
                    // child.
                    Thread.currentThread().interrupt();
                }
            }

        }
    }

    /**
     * Deletes files before their folders, because File.delete cannot remove a non-empty directory:
     * the log config, the properties file, the logging folder, then the temp directory. Each field
     * is nulled first, so repeated calls from init's failure path and destroy are harmless.
     */
    private void tidyFiles() {
        File logConfigFile = overlayLogConfigFile;
        if (logConfigFile != null) {
            overlayLogConfigFile = null;
            logConfigFile.delete();
        }
        File propertiesFile = overlayPropertiesFile;
        if (propertiesFile != null) {
            overlayPropertiesFile = null;
            propertiesFile.delete();
        }
        File logDir = overlayLogDir;
        if (logDir != null) {
            overlayLogDir = null;
            logDir.delete();
        }
        File dir = overlayDir;
        if (dir != null) {
            overlayDir = null;
            dir.delete();
        }
    }

    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        // This servlet serves no requests; any call fails with an exception.
        throw new ServletException();
    }
}
