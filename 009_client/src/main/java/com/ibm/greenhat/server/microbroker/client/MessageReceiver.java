package com.ibm.greenhat.server.microbroker.client;

/**
 * Receives the messages that arrive at a {@link Subscriber}.
 */
public interface MessageReceiver
{
	void onMessage(byte[] payload, String topic) throws Exception;
}
