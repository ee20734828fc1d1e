/*
 * Base alias store whose newDefaultAlias always returns null, leaving the lookup methods to
 * subclasses.
 */
package com.ibm.greenhat.metric.server.alias;

public abstract class AbstractAliasStore implements AliasStore {

    @Override
    public Alias newDefaultAlias() {
        return null;
    }

}
