/*
 * A pool of slots that permits acquire, which may block, and release.
 */
package com.ibm.greenhat.metric.client.impl;

import com.ibm.greenhat.metric.client.ConfigurationException;

interface Quota {

    void acquire() throws InterruptedException, ConfigurationException;

    void release();
}
