/*
 * Swaps standard input for an empty stream and starts a daemon thread that drains the real
 * standard input, exiting the JVM when it ends.
 */
package com.ibm.greenhat.kairosdb.manager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Premain {

    public static void premain(String agentArgs) {
        final InputStream in = System.in;
        // Later readers of System.in see end of stream at once, so only the watcher thread reads
        // the captured original.
        System.setIn(new ByteArrayInputStream(new byte[0]));

        // Exit the JVM once the original standard input reaches end of stream.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //noinspection StatementWithEmptyBody
                    while (in.read() != -1);
                    System.exit(0);
                } catch (IOException e) {
                    // A read error ends the thread without exiting the JVM.
                    e.printStackTrace();
                }
            }
        }, "exit-manager");
        // As a daemon, this thread never keeps the JVM alive alone.
        t.setDaemon(true);
        t.start();
    }

}
