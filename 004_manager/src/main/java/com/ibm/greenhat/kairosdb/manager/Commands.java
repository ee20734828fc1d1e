/*
 * Holds UTF-8 bytes of a JSON array carrying a stop command.
 */
package com.ibm.greenhat.kairosdb.manager;

import java.nio.charset.Charset;

public class Commands {

    public static final byte[] STOP = "[\"stop\"]".getBytes(Charset.forName("UTF-8"));

}
