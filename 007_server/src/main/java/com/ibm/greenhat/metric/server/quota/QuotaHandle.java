package com.ibm.greenhat.metric.server.quota;

/**
 * Handle through which quota is spent. QuotaStore.NONE hands out null instead of a handle.
 */
public interface QuotaHandle {
	/**
	 * Spend part of a quota
	 * @param allowance Amount spent
	 */
	void spend(int allowance, boolean calledOut);
}
