/*
 * A runnable example of browsing a queue and consuming it with client acknowledgement, against a
 * broker that runs in this process. main connects a messaging service. It then puts three text
 * messages, each with a type property, on a durable queue through the broker object. It browses
 * only the messages whose type is trade, removes the first one browsed, and then consumes the rest
 * with a persistent receiver that acknowledges each message itself.
 */
package com.jalverex.messaging.example;

import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.config.profile.ConfigurationProfile;
import com.jalverex.messaging.receiver.InboundMessage;
import com.jalverex.messaging.receiver.MessageQueueBrowser;
import com.jalverex.messaging.receiver.PersistentMessageReceiver;
import com.jalverex.messaging.resources.Queue;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.impl.InMemoryBroker;
import com.solacesystems.jcsmp.impl.TextMessageImpl;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Browses a queue with a selector, removes a message, then receives the rest with client acknowledgement. The
 * broker is the stand-in's in-memory broker for this machine's host name, in this process.
 */
public final class QueueExample {

    private QueueExample() {
    }

    public static void main(String[] args) throws InterruptedException {
        Properties properties = new Properties();
        properties.setProperty(SolaceProperties.ServiceProperties.HOST, "localhost");
        properties.setProperty(SolaceProperties.ServiceProperties.CLIENT_NAME, "queue-example");
        MessagingService service = MessagingService.builder(ConfigurationProfile.V1).fromProperties(properties)
                .build().connect();

        // The sending application: the queue is created and three messages put on it.
        InMemoryBroker broker = InMemoryBroker.forHost("localhost");
        // The queue must exist on the broker before the browser and receiver below are built on
        // it.
        broker.createQueue("orders", true);
        // Two of the three orders carry type trade. The browser's selector therefore matches
        // apples and plums and skips pears.
        String[][] orders = {{"apples", "trade"}, {"pears", "quote"}, {"plums", "trade"}};
        for (String[] order : orders) {
            TextMessageImpl message = new TextMessageImpl();
            message.setText(order[0]);
            SDTMap messageProperties = new SDTMap();
            messageProperties.putString("type", order[1]);
            message.setProperties(messageProperties);
            broker.send("orders", message);
        }

        Queue queue = Queue.durableExclusiveQueue("orders");
        MessageQueueBrowser browser = service.createMessageQueueBrowserBuilder()
                .withMessageSelector("type = 'trade'").build(queue).start();
        // The first browsed message is kept in its own variable so that it can be removed after
        // the loop. Each receive uses a timeout of 500, and a null result ends the loop.
        InboundMessage first = browser.receiveMessage(500);
        for (InboundMessage message = first; message != null; message = browser.receiveMessage(500)) {
            System.out.println("browsed " + message.getPayloadAsString() + " " + message.getProperties());
        }
        // Removing apples leaves pears and plums on the queue, because the browser only reads the
        // other messages.
        browser.remove(first);
        System.out.println("removed " + first.getPayloadAsString());
        browser.terminate(0);

        PersistentMessageReceiver receiver = service.createPersistentMessageReceiverBuilder()
                .withMessageClientAcknowledgement().build(queue).start();
        // The receiver has no selector, so it gets both remaining messages, pears and plums. The
        // latch count of 2 matches that.
        CountDownLatch rest = new CountDownLatch(2);
        receiver.receiveAsync(message -> {
            System.out.println("received " + message.getPayloadAsString() + " type=" + message.getProperty("type"));
            // With client acknowledgement, a message leaves the queue only through this call.
            receiver.ack(message);
            rest.countDown();
        });
        // Waits at most five seconds. The result is ignored, so shutdown goes ahead even if fewer
        // than two messages arrived.
        rest.await(5, TimeUnit.SECONDS);
        receiver.terminate(0);
        service.disconnect();
    }
}
