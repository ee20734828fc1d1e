/*
 * Shared integer constants, each naming one reason a session gets closed.
 */
package com.ibm.greenhat.metric.session;

public interface ApplicationCloseCodes {

    /** The session was stolen. */
    int SESSION_STOLEN = 4001;

    int CHALLENGE_FAILED = 4501;

    int SEND_FAILED = 4502;

    int CLOSE_SWITCHING_SERVER = 4504;
}
