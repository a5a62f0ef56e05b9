/*
 * Tests persistent receivers against an in-memory broker. Messages reach the queue either by
 * publish, which sends to a topic and gets there only through a matching subscription, or by
 * MessageQueueBrowserTest.send, which puts them on the queue directly. receiving starts each
 * receiver with a handler that adds its messages to the shared received queue. Tests read that
 * queue with next, which waits up to 5 s, and with none, which waits 200 ms and expects null. The
 * tests cover client and automatic acknowledgement with redelivery, replay, creating a missing
 * queue, activation on an exclusive queue, asynchronous subscription changes, and builder
 * validation.
 */
package com.jalverex.messaging;

import com.jalverex.messaging.config.MissingResourcesCreationConfiguration.MissingResourcesCreationStrategy;
import com.jalverex.messaging.config.ReceiverActivationPassivationConfiguration.ReceiverStateChangeListener.ReceiverState;
import com.jalverex.messaging.config.ReplayStrategy;
import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.receiver.AsyncReceiverSubscriptions.SubscriptionChangeListener.SubscriptionOperation;
import com.jalverex.messaging.receiver.InboundMessage;
import com.jalverex.messaging.receiver.PersistentMessageReceiver;
import com.jalverex.messaging.resources.CachedTopicSubscription;
import com.jalverex.messaging.resources.Queue;
import com.jalverex.messaging.resources.TopicSubscription;
import com.solacesystems.jcsmp.impl.InMemoryBroker;
import com.solacesystems.jcsmp.impl.TextMessageImpl;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersistentMessageReceiverTest {

    private final String host = "receive-" + UUID.randomUUID();
    private final InMemoryBroker broker = InMemoryBroker.forHost(host);
    private final MessagingService service = MessagingServiceTest.service(host).connect();
    /**
     * Shared by every receiver that receiving starts within one test, so what a later receiver
     * gets follows what earlier ones got.
     */
    private final BlockingQueue<InboundMessage> received = new LinkedBlockingQueue<>();

    private void publish(String topic, String text) {
        TextMessageImpl message = new TextMessageImpl();
        message.setText(text);
        // Published to a topic, so the message reaches a queue only if a subscription on it
        // matches.
        broker.publish(topic, message);
    }

    private InboundMessage next() throws InterruptedException {
        // Returns null on timeout, and the caller's assertion or dereference then fails the test.
        return received.poll(5, TimeUnit.SECONDS);
    }

    private InboundMessage none() throws InterruptedException {
        // The short wait shows that nothing arrives; a null result is the expected outcome.
        return received.poll(200, TimeUnit.MILLISECONDS);
    }

    private PersistentMessageReceiver receiving(PersistentMessageReceiverBuilder builder, String queue) {
        PersistentMessageReceiver receiver = builder.build(Queue.durableExclusiveQueue(queue)).start();
        // The handler only queues the message. With client acknowledgement it stays unacknowledged
        // until the test calls ack.
        receiver.receiveAsync(received::add);
        return receiver;
    }

    @Test
    void receivesFromSubscribedTopicsAndRedeliversWhatIsNotAcknowledged() throws InterruptedException {
        broker.createQueue("orders", true);
        // "orders/>" matches both "orders/..." topics but not "quotes/eu/1", so only "first" and
        // "second" are queued.
        PersistentMessageReceiver receiver = receiving(service.createPersistentMessageReceiverBuilder()
                .withSubscriptions(TopicSubscription.of("orders/>")).withMessageClientAcknowledgement(), "orders");
        publish("orders/eu/1", "first");
        publish("quotes/eu/1", "elsewhere");
        publish("orders/us/2", "second");

        InboundMessage first = next();
        assertEquals("first", first.getPayloadAsString());
        assertEquals("orders/eu/1", first.getDestinationName());
        assertEquals("second", next().getPayloadAsString());
        // Only "first" is acknowledged; "second" is left unacknowledged when the receiver
        // terminates.
        receiver.ack(first);
        receiver.terminate(0);

        // A new receiver on the same queue gets "second" again, marked as redelivered. none() then
        // shows that "first" was not redelivered and that the quote never reached the queue.
        receiving(service.createPersistentMessageReceiverBuilder().withMessageClientAcknowledgement(), "orders");
        InboundMessage again = next();
        assertEquals("second", again.getPayloadAsString());
        assertTrue(again.isRedelivered());
        assertNull(none());
    }

    @Test
    void autoAcknowledgesOnceTheHandlerReturns() throws InterruptedException {
        broker.createQueue("orders", true);
        PersistentMessageReceiver receiver = receiving(service.createPersistentMessageReceiverBuilder()
                .withMessageAutoAcknowledgement(), "orders");
        MessageQueueBrowserTest.send(broker, "orders", "one", "trade");
        MessageQueueBrowserTest.send(broker, "orders", "last", "quote");
        // The first message is a first delivery.
        assertFalse(next().isRedelivered());
        // The flow hands on one message at a time: once the last arrives, the handler of "one" has returned.
        assertEquals("last", next().getPayloadAsString());
        receiver.terminate(0);

        // Only "one" is a trade, so receiving nothing through this selector shows that "one" was
        // acknowledged and is gone from the queue.
        receiving(service.createPersistentMessageReceiverBuilder().withMessageSelector("type = 'trade'"), "orders");
        assertNull(none());
    }

    @Test
    void replaysFromTheStartAndAfterAMessage() throws InterruptedException {
        broker.createQueue("orders", true);
        PersistentMessageReceiver receiver = receiving(service.createPersistentMessageReceiverBuilder(), "orders");
        MessageQueueBrowserTest.send(broker, "orders", "one", "trade");
        MessageQueueBrowserTest.send(broker, "orders", "two", "trade");
        // Kept so that a later replay can start from this message.
        InboundMessage.ReplicationGroupMessageId firstId = next().getReplicationGroupMessageId();
        next();
        receiver.terminate(0);

        // Replaying all messages delivers both again, in their original order, although they were
        // already received.
        receiver = receiving(service.createPersistentMessageReceiverBuilder()
                .withMessageReplay(ReplayStrategy.allMessages()), "orders");
        assertEquals("one", next().getPayloadAsString());
        assertEquals("two", next().getPayloadAsString());
        receiver.terminate(0);

        // Replay based on the first message's id starts after that message, so only "two" comes
        // back.
        receiving(service.createPersistentMessageReceiverBuilder()
                .withMessageReplay(ReplayStrategy.replicationGroupMessageIdBased(firstId)), "orders");
        assertEquals("two", next().getPayloadAsString());
        assertNull(none());
    }

    @Test
    void missingQueueFailsTheStartUnlessCreatedOnStart() {
        // By default, starting on a queue that does not exist throws.
        assertThrows(PubSubPlusClientException.MissingResourceException.class,
                () -> service.createPersistentMessageReceiverBuilder().build(Queue.durableExclusiveQueue("new")).start());
        // With CREATE_ON_START, the same start creates the queue and succeeds.
        PersistentMessageReceiver receiver = service.createPersistentMessageReceiverBuilder()
                .withMissingResourcesCreationStrategy(MissingResourcesCreationStrategy.CREATE_ON_START)
                .build(Queue.durableExclusiveQueue("new")).start();
        assertTrue(receiver.isRunning());
        // A browser starts on "new" without a MissingResourceException, which shows the queue now
        // exists.
        assertNotNull(service.createMessageQueueBrowserBuilder().build(Queue.durableExclusiveQueue("new")).start());
    }

    @Test
    void secondReceiverOnAnExclusiveQueueIsPassiveUntilTheFirstTerminates() throws InterruptedException {
        broker.createQueue("orders", true);
        BlockingQueue<ReceiverState> firstStates = new LinkedBlockingQueue<>();
        BlockingQueue<ReceiverState> secondStates = new LinkedBlockingQueue<>();
        PersistentMessageReceiver first = receiving(service.createPersistentMessageReceiverBuilder()
                .withMessageClientAcknowledgement()
                .withActivationPassivationSupport((was, now, time) -> firstStates.add(now)), "orders");
        // Started without receiving so that its messages go to a queue of their own and can be
        // told apart from the first receiver's.
        PersistentMessageReceiver second = service.createPersistentMessageReceiverBuilder()
                .withActivationPassivationSupport((was, now, time) -> secondStates.add(now))
                .build(Queue.durableExclusiveQueue("orders")).start();
        BlockingQueue<InboundMessage> secondReceived = new LinkedBlockingQueue<>();
        second.receiveAsync(secondReceived::add);
        // The first receiver reports ACTIVE on the exclusive queue.
        assertEquals(ReceiverState.ACTIVE, firstStates.poll(5, TimeUnit.SECONDS));

        MessageQueueBrowserTest.send(broker, "orders", "one", "trade");
        InboundMessage one = next();
        assertEquals("one", one.getPayloadAsString());
        // While the first receiver holds the queue, the second has reported no state change of any
        // kind.
        assertTrue(secondStates.isEmpty());

        // Acknowledging before terminating keeps "one" from being redelivered to the second
        // receiver.
        first.ack(one);
        first.terminate(0);
        // Once the first receiver terminates, the second becomes ACTIVE and receives the next
        // message.
        assertEquals(ReceiverState.ACTIVE, secondStates.poll(5, TimeUnit.SECONDS));
        MessageQueueBrowserTest.send(broker, "orders", "two", "trade");
        assertEquals("two", secondReceived.poll(5, TimeUnit.SECONDS).getPayloadAsString());
    }

    @Test
    void addsAndRemovesSubscriptionsAsynchronously() throws InterruptedException {
        broker.createQueue("orders", true);
        PersistentMessageReceiver receiver = receiving(service.createPersistentMessageReceiverBuilder(), "orders");
        BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
        // Records each outcome as "subscription operation ok/failed". The subscription prints as
        // its topic text, as the assertions show.
        PersistentMessageReceiver.SubscriptionChangeListener listener = (subscription, operation, exception) ->
                outcomes.add(subscription + " " + operation + " " + (exception == null ? "ok" : "failed"));

        receiver.addSubscriptionAsync(TopicSubscription.of("orders/*/new"), listener);
        // Waiting for ADDED makes sure the publish happens after the subscription is in place.
        assertEquals("orders/*/new ADDED ok", outcomes.poll(5, TimeUnit.SECONDS));
        publish("orders/eu/new", "added");
        assertEquals("added", next().getPayloadAsString());

        // After the removal is confirmed, a publish to the same topic no longer reaches the queue.
        receiver.removeSubscriptionAsync(TopicSubscription.of("orders/*/new"), listener);
        assertEquals("orders/*/new " + SubscriptionOperation.REMOVED + " ok", outcomes.poll(5, TimeUnit.SECONDS));
        publish("orders/eu/new", "removed");
        assertNull(none());

        // A topic with an empty level between two slashes is not thrown from the call; the
        // listener reports it as failed.
        receiver.addSubscriptionAsync(TopicSubscription.of("orders//new"), listener);
        assertEquals("orders//new ADDED failed", outcomes.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void builderRefusesWhatPersistentReceiversDoNotSupport() {
        // The builder refuses replay on a non-exclusive queue, a cached topic subscription, and
        // time-based replay with a null time.
        assertThrows(IllegalArgumentException.class, () -> service.createPersistentMessageReceiverBuilder()
                .withMessageReplay(ReplayStrategy.allMessages()).build(Queue.durableNonExclusiveQueue("orders")));
        assertThrows(IllegalArgumentException.class, () -> service.createPersistentMessageReceiverBuilder()
                .withSubscriptions(new CachedTopicSubscription("orders/>")).build(Queue.durableExclusiveQueue("o")));
        assertThrows(IllegalArgumentException.class, () -> service.createPersistentMessageReceiverBuilder()
                .withMessageReplay(ReplayStrategy.timeBased(null)).build(Queue.durableExclusiveQueue("orders")));

        // Each row holds key and value pairs that must make build fail. Unknown strategy names are
        // refused, and so are time-based replay given no other settings, a malformed
        // replication-group id, and an unknown acknowledgement strategy.
        String[][] refused = {
                {SolaceProperties.ReceiverProperties.PERSISTENT_REPLAY_STRATEGY, "REPLAY_SOMETIME"},
                {SolaceProperties.ReceiverProperties.PERSISTENT_REPLAY_STRATEGY, "REPLAY_TIME_BASED"},
                {SolaceProperties.ReceiverProperties.PERSISTENT_REPLAY_STRATEGY, "REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED",
                        SolaceProperties.ReceiverProperties.PERSISTENT_REPLAY_REPLICATION_GROUP_MESSAGE_ID, "bad id"},
                {SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_ACK_STRATEGY, "MAYBE_ACK"}};
        for (String[] keysAndValues : refused) {
            Properties properties = new Properties();
            // Steps two at a time, so each row must have an even number of entries.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
            }
            assertThrows(IllegalArgumentException.class, () -> service.createPersistentMessageReceiverBuilder()
                    .fromProperties(properties).build(Queue.durableExclusiveQueue("orders")));
        }
        // Valid names for the same two keys are accepted, which shows that the refusals above come
        // from the values and not from the keys.
        Properties clientAck = new Properties();
        clientAck.setProperty(SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_ACK_STRATEGY, "CLIENT_ACK");
        clientAck.setProperty(SolaceProperties.ReceiverProperties.PERSISTENT_REPLAY_STRATEGY, "REPLAY_ALL");
        assertNotNull(service.createPersistentMessageReceiverBuilder().fromProperties(clientAck)
                .build(Queue.durableExclusiveQueue("orders")));
    }
}
