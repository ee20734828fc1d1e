/*
 * Replacement for the in-process broker client com.ibm.micro.client (its maker's package, not
 * used here), written from 009_client's Publisher and Subscriber alone: only the members they call.
 * A local://NAME broker lives inside the JVM and hands each published message to the connected
 * clients subscribed to exactly that topic, through messageArrived.
 */
package com.ibm.micro.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MqttClient {
    private static final Logger LOGGER = Logger.getLogger(MqttClient.class.getName());
    private static final String LOCAL = "local://";
    /** The connected clients of each broker name. */
    private static final Map<String, Set<MqttClient>> BROKERS = new ConcurrentHashMap<>();

    private final String broker;
    private final String clientId;
    private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    private MqttCallback callback;

    public MqttClient(String url, String clientId) throws MqttException {
        if (!url.startsWith(LOCAL)) {
            throw new MqttException("Only local:// brokers are served: " + url);
        }
        this.broker = url.substring(LOCAL.length());
        this.clientId = clientId;
    }

    public void setCallback(MqttCallback callback) {
        this.callback = callback;
    }

    /** Joins the broker; with purge set, subscriptions of an earlier connection are dropped. */
    public void connect(MqttConnectOptions options) {
        if (options.isPurge()) {
            subscriptions.clear();
        }
        BROKERS.computeIfAbsent(broker, name -> ConcurrentHashMap.newKeySet()).add(this);
    }

    public void disconnect() {
        BROKERS.getOrDefault(broker, Set.of()).remove(this);
    }

    public MqttTopic getTopic(String name) {
        return new MqttTopic(this, name);
    }

    /** Each topic takes the options at the same index. */
    public void subscribe(String[] topics, MqttSubscriptionOptions[] options) throws MqttException {
        checkConnected();
        if (options.length != topics.length) {
            throw new MqttException(topics.length + " topics but " + options.length + " subscription options");
        }
        subscriptions.addAll(Set.of(topics));
    }

    public void unsubscribe(String[] topics) throws MqttException {
        checkConnected();
        subscriptions.removeAll(Set.of(topics));
    }

    /** Hands the message to every connected client of the broker that subscribed to the topic. */
    MqttDeliveryToken publish(MqttTopic topic, byte[] payload) throws MqttException {
        checkConnected();
        for (MqttClient client : BROKERS.get(broker)) {
            if (client.subscriptions.contains(topic.getName())) {
                try {
                    client.callback.messageArrived(topic, new MqttMessage(payload));
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Client " + client.clientId + " failed on a message to " + topic.getName(), e);
                }
            }
        }
        return new MqttDeliveryToken();
    }

    private void checkConnected() throws MqttException {
        if (!BROKERS.getOrDefault(broker, Set.of()).contains(this)) {
            throw new MqttException("Client " + clientId + " is not connected to " + broker);
        }
    }
}
