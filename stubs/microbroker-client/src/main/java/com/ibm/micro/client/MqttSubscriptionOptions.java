/*
 * Replacement for the in-process broker client com.ibm.micro.client (its maker's package, not
 * used here), written from 009_client's Publisher and Subscriber alone: only the members they call.
 * A local://NAME broker lives inside the JVM and hands each published message to the connected
 * clients subscribed to exactly that topic, through messageArrived.
 */
package com.ibm.micro.client;

public class MqttSubscriptionOptions {
    private int qos;

    /** Kept; delivery in one JVM is the same at every QoS. */
    public void setQos(int qos) {
        this.qos = qos;
    }
}
