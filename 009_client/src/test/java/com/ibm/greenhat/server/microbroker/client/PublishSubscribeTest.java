/*
 * Tests a Publisher and Subscriber pair on topics a, b and c. Each test connects both before it
 * runs and disconnects both after. publish clears the record, sends one payload to all three
 * topics, and returns the "topic:payload" entries the receiver recorded, sorted so that the
 * assertions do not depend on arrival order.
 */
package com.ibm.greenhat.server.microbroker.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PublishSubscribeTest {
    private final List<String> arrived = new ArrayList<>();
    private Publisher publisher;
    private Subscriber subscriber;

    @BeforeEach
    void connect() throws Exception {
        publisher = new Publisher("publisher");
        // The receiver only appends to arrived, which publish clears and reads.
        subscriber = new Subscriber("subscriber", (payload, topic) -> arrived.add(topic + ":" + new String(payload)));
        publisher.connect();
        subscriber.connect();
    }

    @AfterEach
    void disconnect() throws Exception {
        publisher.disconnect();
        subscriber.disconnect();
    }

    private List<String> publish(String payload) throws Exception {
        arrived.clear();
        publisher.publishMessage(Set.of("a", "b", "c"), payload.getBytes());
        arrived.sort(null);
        return arrived;
    }

    @Test
    void publishedMessagesReachTheSubscribedTopicsOnce() throws Exception {
        subscriber.subscribe(Set.of("a", "b"));
        // Subscribing to a a second time must not lead to a second delivery on a.
        subscriber.subscribe(Set.of("a"));
        assertEquals(List.of("a:hi", "b:hi"), publish("hi"));
    }

    @Test
    void aTopicAlreadySubscribedIsNotAskedForAgain() throws Exception {
        subscriber.subscribe(Set.of("a"));
        subscriber.disconnect();
        // a is already subscribed, so this succeeds while disconnected; adding b needs the broker
        // and is expected to throw, showing that only new topics are asked for.
        subscriber.subscribe(Set.of("a"));
        assertThrows(Exception.class, () -> subscriber.subscribe(Set.of("a", "b")));
    }

    @Test
    void unsubscribingForgetsTheTopics() throws Exception {
        subscriber.subscribe(Set.of("a", "b"));
        // Unsubscribing removes a from the known topics, so subscribing to a again afterwards
        // takes effect.
        subscriber.unsubscribe(Set.of("a"));
        assertEquals(List.of("b:1"), publish("1"));
        subscriber.subscribe(Set.of("a"));
        assertEquals(List.of("a:2", "b:2"), publish("2"));

        // After unsubscribing from everything nothing arrives, and every topic can then be
        // subscribed to again.
        subscriber.unsubscribeAllTopics();
        assertEquals(List.of(), publish("3"));
        subscriber.subscribe(Set.of("a", "b"));
        assertEquals(List.of("a:4", "b:4"), publish("4"));
    }
}
