/*
 * Models an upstream alias carried in a client message. newAlias reads the alias name from the
 * message's string pool and returns an anonymous subclass that reports that name and sets the
 * alias id on each lease builder it creates.
 */
package com.ibm.greenhat.metric.server.alias;

import com.ibm.greenhat.metric.comms.Bits;

public class Alias {

    /**
     * A plain Alias has no upstream; only instances built by newAlias answer this.
     */
    public String getUpstream() {
        throw new UnsupportedOperationException();
    }

    public Bits.Lease.Builder newLease() {
        return Bits.Lease.newBuilder();
    }

    public static Alias newAlias(final Bits.ClientMessage msg, final Bits.Alias entry) {
        return newAlias(msg.getStringPool(entry.getNameString()), entry.getId());
    }

    static Alias newAlias(final String upstream, final int sessionId) {
        return new Alias() {

            @Override
            public String getUpstream() {
                return upstream;
            }

            @Override
            public Bits.Lease.Builder newLease() {
                final Bits.Lease.Builder b = super.newLease();
                b.setAliasId(sessionId);
                return b;
            }
        };
    }

}
