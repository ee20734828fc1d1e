package com.ibm.greenhat.logging;

public final class LoggerFactory {
    private LoggerFactory() {
    }

    /** The logger named after the class, over java.util.logging. */
    public static Logger getLogger(Class<?> type) {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }
}
