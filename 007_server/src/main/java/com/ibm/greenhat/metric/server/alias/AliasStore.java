/*
 * Lookup contract for aliases, with NONE as an empty store: it contains nothing, rejects every
 * downstream lookup with IllegalArgumentException and inherits a null default alias.
 */
package com.ibm.greenhat.metric.server.alias;

public interface AliasStore {

    public static final AliasStore NONE = new AbstractAliasStore() {

        @Override
        public boolean contains(final Alias alias) {
            return false;
        }

        @Override
        public String getDownstream(final Alias alias) throws IllegalArgumentException {
            throw new IllegalArgumentException();
        }

    };

    public Alias newDefaultAlias();

    public boolean contains(Alias alias);

    public String getDownstream(Alias alias) throws IllegalArgumentException;

}
