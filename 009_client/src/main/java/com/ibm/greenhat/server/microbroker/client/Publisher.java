/*
 * Sends byte payloads to topics on the in-process broker at a fixed local URL. A caller builds it
 * with a client ID, calls connect, publishes any number of times, then disconnects. The object is
 * its own callback, and of the callbacks only delivery failures do anything: they are logged at
 * FINEST.
 */
package com.ibm.greenhat.server.microbroker.client;

import com.ibm.micro.client.MqttCallback;
import com.ibm.micro.client.MqttClient;
import com.ibm.micro.client.MqttConnectOptions;
import com.ibm.micro.client.MqttDeliveryToken;
import com.ibm.micro.client.MqttDestination;
import com.ibm.micro.client.MqttException;
import com.ibm.micro.client.MqttMessage;
import com.ibm.micro.client.MqttTopic;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Publishes messages to topics on the local broker.
 */
public class Publisher implements MqttCallback
{
    private static final String BROKER_URL = "local://RTCPBroker";
	private static final Logger LOGGER = Logger.getLogger(Publisher.class.getName());
	private final String clientID;

	private MqttClient client = null;

	public Publisher(final String uniqueName) throws Exception {
		this.clientID = uniqueName;
		// The client is created and given its callback here, but connecting is a separate step in
		// connect.
		client = new MqttClient(BROKER_URL, clientID);
		client.setCallback(this);
	}

	public void connect() throws Exception {
		MqttConnectOptions connectOptions = new MqttConnectOptions();
		connectOptions.setPurge(true);
		client.connect(connectOptions);
	}
	
	public void disconnect() throws Exception {
		client.disconnect();
	}
	
	public void publishMessage(Set<String> topics, final byte[] message)
			throws Exception {
		// Each topic gets its own publish of the same payload, with quality of service 0 and the
		// retained flag off. An empty set publishes nothing, and an exception on one topic stops
		// the loop, so later topics are not sent.
		for (String topic : topics) {
			MqttTopic mqttTopic = client.getTopic(topic);
			mqttTopic.publish(message, 0, false);
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
	}
	
	@Override
	public void deliveryComplete(MqttDeliveryToken token) {
	}
	
	@Override
	public void deliveryFailed(MqttDeliveryToken token, MqttException e) {
		LOGGER.log(Level.FINEST, "Delivery of internal message failed", e);
	}

	@Override
	public void messageArrived(MqttDestination dest, MqttMessage msg) throws Exception {
	}
}
