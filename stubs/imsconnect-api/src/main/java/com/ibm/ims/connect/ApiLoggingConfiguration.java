/*
 * Replacement for the IMS Connect API for Java (its maker's package, not used here), written from
 * the 003_imsconnect samples alone: only the members they call. It talks to the IMS stand-in of
 * stubs/ims over TCP in a framing of its own, not IMS Connect's wire format.
 */
package com.ibm.ims.connect;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ApiLoggingConfiguration {
    static final Logger LOGGER = Logger.getLogger("com.ibm.ims.connect");

    /** Sets the API trace to the level and writes it to the file at the path, in place of an earlier file. */
    public Logger configureApiLogging(String path, Level level) {
        LOGGER.setLevel(level);
        LOGGER.setUseParentHandlers(false);
        for (Handler previous : LOGGER.getHandlers()) {
            LOGGER.removeHandler(previous);
            previous.close();
        }
        try {
            FileHandler handler = new FileHandler(path, true);
            handler.setFormatter(new SimpleFormatter());
            handler.setLevel(level);
            LOGGER.addHandler(handler);
        } catch (IOException e) {
            System.err.println("API trace file " + path + " cannot be written: " + e);
        }
        return LOGGER;
    }
}
