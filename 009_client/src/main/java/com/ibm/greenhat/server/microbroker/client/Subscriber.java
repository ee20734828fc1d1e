/*
 * Holds subscriptions to a changing set of topics on the in-process broker. Each arriving payload
 * is handed, with its topic name, to the MessageReceiver given at construction. After connect,
 * callers add topics with subscribe and drop them with unsubscribe or unsubscribeAllTopics.
 * subscribedTopics records what has been requested, so repeats are detected and a full unsubscribe
 * knows what to remove.
 */
package com.ibm.greenhat.server.microbroker.client;

import com.ibm.micro.client.MqttCallback;
import com.ibm.micro.client.MqttClient;
import com.ibm.micro.client.MqttConnectOptions;
import com.ibm.micro.client.MqttDeliveryToken;
import com.ibm.micro.client.MqttDestination;
import com.ibm.micro.client.MqttException;
import com.ibm.micro.client.MqttMessage;
import com.ibm.micro.client.MqttSubscriptionOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subscribes to topics on the local broker and passes arriving messages
 * to a {@link MessageReceiver}.
 */
public class Subscriber implements MqttCallback
{
    private static final String BROKER_URL = "local://RTCPBroker";
	private final String clientID;
	private MqttClient client = null;
	/**
	 * subscribe adds topics here before it calls the client; both unsubscribe methods remove them
	 * only after the client call returns.
	 */
	private final Set<String> subscribedTopics = new HashSet<>();
	private final MessageReceiver receiver;

	public Subscriber(final String uniqueName, final MessageReceiver receiver) throws Exception {
		this.clientID = uniqueName;
		this.receiver = receiver;
		client = new MqttClient(BROKER_URL, clientID);
		client.setCallback(this);
	}

	public void connect() throws Exception {
		MqttConnectOptions connectOptions = new MqttConnectOptions();
		connectOptions.setPurge(true);
		client.connect(connectOptions);
	}
	
	public void subscribe(final Set<String> topics) throws Exception {
		List<String> newTopics = new ArrayList<String>();
		for (String t : topics) {
			// Set.add returns false for a topic already tracked, so only unseen topics reach
			// newTopics: with {a} tracked and {a, b} passed, newTopics is [b].
			if (subscribedTopics.add(t)) {
				newTopics.add(t);
			}
		}
		if (newTopics.size() > 0) {
			MqttSubscriptionOptions subscribeOptions = new MqttSubscriptionOptions();
			subscribeOptions.setQos(2);
			// One options entry for each topic passed.
			MqttSubscriptionOptions[] options = new MqttSubscriptionOptions[topics.size()];
			// One QoS 2 options object fills every slot, so each entry in the topic array on the
			// next line has a matching options entry.
			Arrays.fill(options, subscribeOptions);
			client.subscribe(topics.toArray(new String[topics.size()]), options);
		}
	}
	
	public void unsubscribe(final Set<String> topics) throws Exception {
		client.unsubscribe(topics.toArray(new String[topics.size()]));
		// Because this runs after the client call, a failing unsubscribe leaves the tracked set
		// unchanged.
		subscribedTopics.removeAll(topics);
	}
	
	public void unsubscribeAllTopics() throws Exception {
		client.unsubscribe(subscribedTopics.toArray(new String[subscribedTopics.size()]));
		subscribedTopics.clear();
	}
	
	public void disconnect() throws Exception {
		client.disconnect();
	}

	@Override
	public void connectionLost(Throwable cause) {
	}
	
	@Override
	public void deliveryComplete(MqttDeliveryToken token) {
	}
	
	@Override
	public void deliveryFailed(MqttDeliveryToken token, MqttException e) {
	}

	@Override
	public void messageArrived(MqttDestination dest, MqttMessage msg) throws Exception {
		receiver.onMessage(msg.getBytesPayload(), dest.getName());
	}
}
