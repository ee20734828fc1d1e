package com.ibm.greenhat.logging;

import java.text.MessageFormat;

/** A thin layer over a java.util.logging logger. */
public class Logger {
    private final java.util.logging.Logger logger;

    Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public void log(Level level, String message) {
        logger.log(level.julLevel, message);
    }

    public void log(Level level, Throwable thrown, String message) {
        logger.log(level.julLevel, message, thrown);
    }

    /** The pattern takes the parameters as java.text.MessageFormat does. */
    public void log(Level level, Throwable thrown, String pattern, Object[] params) {
        if (logger.isLoggable(level.julLevel)) {
            logger.log(level.julLevel, MessageFormat.format(pattern, params), thrown);
        }
    }
}
