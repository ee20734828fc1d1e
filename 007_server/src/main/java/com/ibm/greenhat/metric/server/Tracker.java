/*
 * Binds a tracker id declared by the client to its alias and to the metric store's context for it,
 * and writes tracker-termination entries into a server reply. The static form lets callers
 * terminate an id that never became a Tracker object.
 */
package com.ibm.greenhat.metric.server;

import com.ibm.greenhat.metric.comms.Bits;
import com.ibm.greenhat.metric.server.alias.Alias;

public class Tracker<M> {
    public static void terminate(Bits.ServerMessage.Builder reply, int trackerId, Bits.Reason reason) {
        reply.addTrackerTerminate(Bits.Terminate.newBuilder().setTrackerId(trackerId).setReason(reason));
    }
    private final Alias alias;
    final int id;
    private final M metricContext;
    Tracker(int id, Alias alias, M metricContext) {
        this.id = id;
        this.alias = alias;
        this.metricContext = metricContext;
    }
    public void terminate(Bits.ServerMessage.Builder reply, Bits.Reason reason) {
        terminate(reply, id, reason);
    }
    public Alias getAlias() {
        return alias;
    }
    public M getMetricContext() {
        return metricContext;
    }
}
