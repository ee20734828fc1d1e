package com.ibm.greenhat.logging;

/** The levels of this logging layer, each logged at its java.util.logging level. */
public enum Level {
    WARNING(java.util.logging.Level.WARNING);

    final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) {
        this.julLevel = julLevel;
    }
}
