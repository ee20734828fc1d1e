/*
 * Connects a subscriber that prints each arrival and a publisher. It publishes "first" to three
 * topics while the subscriber holds two of them, then drops stubs/stopped and publishes "second"
 * to the same three. So "first" should arrive on started and stopped, "second" only on started,
 * and nothing on stubs/updated.
 */
package com.ibm.greenhat.examples.pubsub;

import com.ibm.greenhat.server.microbroker.client.Publisher;
import com.ibm.greenhat.server.microbroker.client.Subscriber;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

/**
 * A subscriber to two topics and a publisher to three on the in-process broker; after the
 * subscriber leaves one topic, that topic's messages no longer reach it.
 */
public class PublishSubscribeExample {

    public static void main(String[] args) throws Exception {
        Subscriber subscriber = new Subscriber("example-subscriber", (payload, topic) ->
                System.out.println("  arrived on " + topic + ": " + new String(payload, StandardCharsets.UTF_8)));
        Publisher publisher = new Publisher("example-publisher");
        subscriber.connect();
        publisher.connect();

        subscriber.subscribe(Set.of("stubs/started", "stubs/stopped"));
        // The TreeSet fixes a sorted order for the printed topic list, which Set.of does not
        // guarantee.
        Set<String> topics = new TreeSet<>(Set.of("stubs/started", "stubs/stopped", "stubs/updated"));
        System.out.println("Subscribed to stubs/started and stubs/stopped; publishing 'first' to " + topics);
        publisher.publishMessage(topics, "first".getBytes(StandardCharsets.UTF_8));

        // Only stubs/stopped is dropped; the subscription to stubs/started stays.
        subscriber.unsubscribe(Set.of("stubs/stopped"));
        System.out.println("Unsubscribed from stubs/stopped; publishing 'second' to " + topics);
        publisher.publishMessage(topics, "second".getBytes(StandardCharsets.UTF_8));

        publisher.disconnect();
        subscriber.disconnect();
    }
}
