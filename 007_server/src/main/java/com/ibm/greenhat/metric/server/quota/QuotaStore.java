package com.ibm.greenhat.metric.server.quota;

import com.ibm.greenhat.metric.comms.Bits;
import com.ibm.greenhat.metric.server.Tracker;
import com.ibm.greenhat.metric.server.alias.Alias;

import java.util.Collection;
import java.util.Collections;

/**
 * Encapsulates storage of both lease information and also (if supported) quota usage for the current quota period. <br>
 * <br>
 *   <li> Concurrency <br>
 *   Implementations shall respect transactional isolation.<br>
 *   If storage provides transactions they shall use them.<br>
 *   If they do not transactions shall be implemented internally. <br>
 * 
 *
 */
public interface QuotaStore<T extends QuotaHandle> {
	/**
	 * Store that does nothing: bind and getQuotaHandle return null, unbind reports nothing
	 * unbound, and handleLease leaves the reply unchanged. It is declared with a raw type so it
	 * fits any QuotaStore<T>.
	 */
	QuotaStore NONE = new QuotaStore() {
		@Override public void handleLease(Bits.ServerMessage.Builder reply, Alias alias, QuotaHandle quotaHandler) {}

		@Override public QuotaHandle bind(Tracker tracker) {return null;}
		@Override public QuotaHandle getQuotaHandle(Alias alias) {return null;}
		@Override public boolean unbind(Tracker tracker, Exposure exposure) { return false; }
		@Override public Collection unbind(Collection trackers, Exposure exposure) {return Collections.emptySet();}};

	/**
	 * How an unbound tracker's unused quota is declared.
	 */
	enum Exposure {
		REFUND,         // give back unused quota
		SPEND_AS_AWOL   // keep it unused, but declare it as expired
	}

	/**
	 * @return A handle for the allocation represented by alias
	 */
	T getQuotaHandle(Alias alias);

	/**
	 * Create a quotaHandle for use by tracker
	 * @return binding of the tracker to this storage
	 */
	T bind(Tracker<?> tracker);

	/**
	 * Unbind bookkeeper from QuotaStore
	 * @param exposure how the bookkeeper deposit should be declared as expired
	 * @return true if a Quota Handle existed and was unbound, false otherwise.
	 */
	boolean unbind(Tracker<?> bookkeeper, Exposure exposure);
	<U extends Tracker<?>> Collection<U> unbind(Collection<U> bookkeepers, Exposure exposure);
	
	void handleLease(Bits.ServerMessage.Builder reply, Alias alias, T quotaHandler);
	
	
}
