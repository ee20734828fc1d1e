/*
 * Replacement for the in-process broker client com.ibm.micro.client (its maker's package, not
 * used here), written from 009_client's Publisher and Subscriber alone: only the members they call.
 * A local://NAME broker lives inside the JVM and hands each published message to the connected
 * clients subscribed to exactly that topic, through messageArrived.
 */
package com.ibm.micro.client;

public class MqttTopic extends MqttDestination {
    private final MqttClient client;

    MqttTopic(MqttClient client, String name) {
        super(name);
        this.client = client;
    }

    /** Delivers at once, to the subscribers connected now; QoS and retention make no difference here. */
    public MqttDeliveryToken publish(byte[] payload, int qos, boolean retained) throws MqttException {
        return client.publish(this, payload);
    }
}
