package com.ibm.greenhat.metric.client;

/**
 * Issues permits for client requests
 */
public interface PermitIssuer {
    /**
     * Issues a new permit
     * 
     * @return a new permit
     */
    public Permit newPermit();
}
