/*
 * Tests a queue browser against an in-memory broker, checking the behaviour the assertions pin
 * down. Each test puts text messages on a queue with send, tagging each with a "type" property
 * that the selectors match on. It then reads them back through browsers made by startedBrowser,
 * and browseAll drains whatever is left. The tests cover browsing without consuming and removing,
 * selectors set on the builder or through properties, the receive forms, the lifecycle rules, a
 * missing queue, termination on disconnect or when the broker ends the session, and builder
 * validation.
 */
package com.jalverex.messaging;

import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.receiver.InboundMessage;
import com.jalverex.messaging.receiver.MessageQueueBrowser;
import com.jalverex.messaging.receiver.MessageReceiver.InboundMessageSupplier;
import com.jalverex.messaging.resources.Queue;
import com.jalverex.messaging.util.LifecycleControl;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.impl.InMemoryBroker;
import com.solacesystems.jcsmp.impl.TextMessageImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageQueueBrowserTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh random host
     * name and, through forHost, its own broker and queues.
     */
    private final String host = "browse-" + UUID.randomUUID();
    private final InMemoryBroker broker = InMemoryBroker.forHost(host);
    /**
     * The service is built as an application would build it and is connected when the field is set
     * up, so each test starts with a connected service.
     */
    private final MessagingService service = MessagingServiceTest.service(host).connect();

    /**
     * Puts a text message on the queue, as a sending application does.
     */
    static void send(InMemoryBroker broker, String queue, String text, String type) {
        // Static so that PersistentMessageReceiverTest can put messages straight on a queue with
        // the same "type" tagging.
        TextMessageImpl message = new TextMessageImpl();
        message.setText(text);
        SDTMap properties = new SDTMap();
        // This "type" property is what selectors such as "type = 'quote'" are matched against.
        properties.putString("type", type);
        message.setProperties(properties);
        // The message goes directly onto the named queue; it does not pass through topic
        // subscriptions.
        broker.send(queue, message);
    }

    private List<String> browseAll(MessageQueueBrowser browser) {
        List<String> payloads = new ArrayList<>();
        // Stops at the first receiveMessage(100) that returns null, meaning no message came within
        // 100 ms. The list therefore holds what remains after the browser's current position, and
        // it is empty when nothing is left.
        for (InboundMessage m = browser.receiveMessage(100); m != null; m = browser.receiveMessage(100)) {
            payloads.add(m.getPayloadAsString());
        }
        return payloads;
    }

    private MessageQueueBrowser startedBrowser(String queue) {
        // The browser is started before it is returned, because receiving on a browser that has
        // not been started throws IllegalStateException.
        return service.createMessageQueueBrowserBuilder().build(Queue.durableExclusiveQueue(queue)).start();
    }

    @Test
    void browsesWithoutTakingAndRemoves() {
        broker.createQueue("orders", true);
        send(broker, "orders", "one", "trade");
        send(broker, "orders", "two", "trade");
        send(broker, "orders", "three", "quote");

        MessageQueueBrowser browser = startedBrowser("orders");
        InboundMessage first = browser.receiveMessage(1000);
        assertEquals("one", first.getPayloadAsString());
        assertEquals("orders", first.getDestinationName());
        // The same browser carries on after "one", so only the two later messages are left for it.
        assertEquals(Arrays.asList("two", "three"), browseAll(browser));
        browser.terminate(0);

        // A new browser sees "one" again at the head of the queue, which shows that browsing did
        // not consume anything.
        MessageQueueBrowser second = startedBrowser("orders");
        InboundMessage one = second.receiveMessage(1000);
        // remove deletes the browsed message from the queue. The browser itself still carries on
        // with "two" and "three".
        second.remove(one);
        assertEquals(Arrays.asList("two", "three"), browseAll(second));
        second.terminate(0);

        // A third browser sees only "two" and "three": the removal lasted, and everything that was
        // only browsed is still there.
        assertEquals(Arrays.asList("two", "three"), browseAll(startedBrowser("orders")));
    }

    @Test
    void selectorFiltersByProperties() {
        broker.createQueue("orders", true);
        send(broker, "orders", "one", "trade");
        send(broker, "orders", "two", "quote");

        // The selector matches only the message whose "type" is "quote". A window size of 10 lies
        // inside the range the builder accepts, since 0 and 256 are refused.
        MessageQueueBrowser bySelector = service.createMessageQueueBrowserBuilder()
                .withMessageSelector("type = 'quote'").withQueueBrowserWindowSize(10)
                .build(Queue.durableExclusiveQueue("orders")).start();
        assertEquals(Arrays.asList("two"), browseAll(bySelector));

        Properties properties = new Properties();
        // The same two settings given as string properties. This time the selector picks the
        // "trade" message and the window size "20" is parsed from text.
        properties.setProperty(SolaceProperties.QueueBrowserProperties.QUEUE_BROWSER_MESSAGE_SELECTOR_QUERY,
                "type = 'trade'");
        properties.setProperty(SolaceProperties.QueueBrowserProperties.QUEUE_BROWSER_WINDOW_SIZE, "20");
        MessageQueueBrowser byProperties = service.createMessageQueueBrowserBuilder().fromProperties(properties)
                .build(Queue.durableExclusiveQueue("orders")).start();
        assertEquals(Arrays.asList("one"), browseAll(byProperties));
    }

    @Test
    void receivesInEachForm() throws Exception {
        broker.createQueue("orders", true);
        MessageQueueBrowser browser = startedBrowser("orders");

        // The queue is empty, so receiveOrElse returns whatever the supplier gives: null here,
        // then a message carrying "none", then one carrying the bytes of "nil".
        assertNull(browser.receiveOrElse(InboundMessageSupplier.nullMessageSupplier()));
        assertEquals("none", browser.receiveOrElse(InboundMessageSupplier.stringMessageSupplier("none"))
                .getPayloadAsString());
        assertEquals("nil", browser.receiveOrElse(InboundMessageSupplier.byteMessageSupplier("nil".getBytes()))
                .getPayloadAsString());
        // With nothing queued, the timed receive gives up after 50 ms and returns null.
        assertNull(browser.receiveMessage(50));

        // receiveMessage() waits without limit until a message comes
        CompletableFuture<InboundMessage> waiting = CompletableFuture.supplyAsync(browser::receiveMessage);
        // The sleep lets the background receive start waiting before the message is sent, and the
        // bounded get makes the test fail rather than hang.
        Thread.sleep(100);
        send(broker, "orders", "late", "trade");
        assertEquals("late", waiting.get(5, TimeUnit.SECONDS).getPayloadAsString());

        send(broker, "orders", "now", "trade");
        // Once a message is queued, receiveOrElse returns it and does not use the supplier.
        assertEquals("now", browser.receiveOrElse(InboundMessageSupplier.nullMessageSupplier()).getPayloadAsString());
    }

    @Test
    void refusesReceiveBeforeStartAndStartAfterTerminate() {
        broker.createQueue("orders", true);
        MessageQueueBrowser browser = service.createMessageQueueBrowserBuilder()
                .build(Queue.durableExclusiveQueue("orders"));
        // Receiving before start is refused.
        assertThrows(IllegalStateException.class, () -> browser.receiveMessage(10));
        browser.start();
        browser.terminate(0);
        assertTrue(browser.isTerminated());
        // A terminated browser cannot be started again.
        assertThrows(IllegalStateException.class, browser::start);
    }

    @Test
    void missingQueueFailsTheStart() {
        MessageQueueBrowser browser = service.createMessageQueueBrowserBuilder()
                .build(Queue.durableExclusiveQueue("missing"));
        // start throws because the queue was never created, and the browser is left terminated.
        assertThrows(PubSubPlusClientException.MissingResourceException.class, browser::start);
        assertTrue(browser.isTerminated());

        List<Throwable> failures = new ArrayList<>();
        // The failure is reported to the callback instead of being thrown. The list is read right
        // after startAsync returns, so the test expects the callback to have run by then.
        service.createMessageQueueBrowserBuilder().build(Queue.durableExclusiveQueue("missing"))
                .startAsync((started, failure) -> failures.add(failure));
        assertTrue(failures.get(0) instanceof PubSubPlusClientException.MissingResourceException);
    }

    @Test
    void terminatesWhenTheServiceDisconnectsOrTheBrokerEndsTheSession() {
        broker.createQueue("orders", true);
        List<LifecycleControl.TerminationEvent> events = new ArrayList<>();
        MessageQueueBrowser closed = startedBrowser("orders");
        closed.setTerminationNotificationListener(events::add);
        // Disconnecting the service terminates its browser and fires exactly one termination
        // event.
        service.disconnect();
        assertTrue(closed.isTerminated());
        assertEquals(1, events.size());

        // A second service on the same host, so that the broker can end this session alone, by its
        // client name.
        MessagingService interrupted = MessagingServiceTest.service(host).connect();
        MessageQueueBrowser ended = interrupted.createMessageQueueBrowserBuilder()
                .build(Queue.durableExclusiveQueue("orders")).start();
        ended.setTerminationNotificationListener(events::add);
        broker.endSession(interrupted.getClientName());
        assertTrue(ended.isTerminated());
        assertEquals(2, events.size());
        // An event caused by the broker ending the session carries a cause.
        assertNotNull(events.get(1).getCause());
    }

    @Test
    void builderRefusesBadSettings() {
        MessageQueueBrowserBuilder builder = service.createMessageQueueBrowserBuilder();
        // Window sizes of 0 and 256 are refused, while 10 and 20 are accepted in
        // selectorFiltersByProperties.
        assertThrows(IllegalArgumentException.class, () -> builder.withQueueBrowserWindowSize(0));
        assertThrows(IllegalArgumentException.class, () -> builder.withQueueBrowserWindowSize(256));
        // An empty selector is refused, as is building without a queue.
        assertThrows(IllegalArgumentException.class, () -> builder.withMessageSelector(""));
        assertThrows(IllegalArgumentException.class, () -> builder.build(null));
    }
}
