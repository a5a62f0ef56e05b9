/*
 * Holds the string keys under which configuration values are looked up, as constants in nested
 * interfaces for the service connection, the queue browser, the persistent receiver and message
 * headers. Each key carries a PropertiesKey annotation naming the class it configures and the Java
 * type of its value; QueueBrowserPropertiesConverter passes MessageQueueBrowserBuilder.class to
 * the shared converter so that it keeps only that builder's keys. HOST is the only key marked
 * required. ConfigurationProfile.V1 supplies defaults for the browser window size, reconnection
 * attempts and wait interval and for the receiver acknowledgement strategy, and
 * AbstractConfigurableBuilder lays added providers over such defaults key by key.
 */
package com.jalverex.messaging.config;

import com.jalverex.messaging.MessageQueueBrowserBuilder;
import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.PersistentMessageReceiverBuilder;
import com.jalverex.messaging.config.ReceiverActivationPassivationConfiguration.ReceiverStateChangeListener;
import com.jalverex.messaging.publisher.OutboundMessageBuilder;
import com.jalverex.messaging.util.internal.PropertiesKey;

import java.time.ZonedDateTime;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Keys of the configuration properties, grouped by what they configure.
 */
@ProviderType
public interface SolaceProperties {

    /**
     * Keys of a {@link MessagingService}'s connection.
     */
    interface ServiceProperties {
        /**
         * Host name of the broker.
         */
        @PropertiesKey(target = MessagingService.class, valueType = String.class, required = true)
        String HOST = "solace.messaging.transport.host";
        /**
         * Message VPN to join.
         */
        @PropertiesKey(target = MessagingService.class, valueType = String.class)
        String VPN_NAME = "solace.messaging.service.vpn-name";
        /**
         * User name to authenticate as.
         */
        @PropertiesKey(target = MessagingService.class, valueType = String.class)
        String USER_NAME = "solace.messaging.authentication.user-name";
        /**
         * Password to authenticate with.
         */
        @PropertiesKey(target = MessagingService.class, valueType = String.class)
        String PASSWORD = "solace.messaging.authentication.password";
        /**
         * Name the broker knows the client by; generated when not given.
         */
        @PropertiesKey(target = MessagingService.class, valueType = String.class)
        String CLIENT_NAME = "solace.messaging.client.name";
    }

    /**
     * Keys of a queue browser.
     */
    interface QueueBrowserProperties {
        /**
         * Selector of the messages browsed.
         */
        @PropertiesKey(target = MessageQueueBrowserBuilder.class, valueType = String.class)
        String QUEUE_BROWSER_MESSAGE_SELECTOR_QUERY = "solace.messaging.queue-browser.selector-query";
        /**
         * Window size, 1 to 255.
         */
        @PropertiesKey(target = MessageQueueBrowserBuilder.class, valueType = int.class)
        String QUEUE_BROWSER_WINDOW_SIZE = "solace.messaging.queue-browser.persistent.transport-window-size";
        /**
         * Attempts to reconnect the browser.
         */
        @PropertiesKey(target = MessageQueueBrowserBuilder.class, valueType = int.class)
        String QUEUE_BROWSER_RECONNECTION_ATTEMPTS = "solace.messaging.queue-browser.reconnection-attempts";
        /**
         * Wait in ms between attempts to reconnect the browser.
         */
        @PropertiesKey(target = MessageQueueBrowserBuilder.class, valueType = int.class)
        String QUEUE_BROWSER_RECONNECTION_ATTEMPTS_WAIT_INTERVAL =
                "solace.messaging.queue-browser.reconnection-attempts-wait-interval";
    }

    /**
     * Keys of a persistent message receiver.
     */
    interface ReceiverProperties {
        /**
         * AUTO_ACK or CLIENT_ACK.
         */
        @PropertiesKey(target = PersistentMessageReceiverBuilder.class, valueType = String.class)
        String PERSISTENT_MESSAGE_ACK_STRATEGY = "solace.messaging.receiver.persistent.ack.strategy";
        /**
         * Selector of the messages received.
         */
        @PropertiesKey(target = PersistentMessageReceiverBuilder.class, valueType = String.class)
        String PERSISTENT_MESSAGE_SELECTOR_QUERY = "solace.messaging.receiver.persistent.selector-query";
        /**
         * DO_NOT_CREATE or CREATE_ON_START.
         */
        @PropertiesKey(target = PersistentMessageReceiverBuilder.class, valueType = String.class)
        String PERSISTENT_MISSING_RESOURCE_CREATION_STRATEGY =
                "solace.messaging.receiver.persistent.missing-resources-creation-strategy";
        /**
         * REPLAY_ALL, REPLAY_TIME_BASED or REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED.
         */
        @PropertiesKey(target = PersistentMessageReceiverBuilder.class, valueType = String.class)
        String PERSISTENT_REPLAY_STRATEGY = "solace.messaging.receiver.persistent.replay.strategy";
        /**
         * Start time of a time based replay.
         */
        @PropertiesKey(target = PersistentMessageReceiverBuilder.class, valueType = ZonedDateTime.class)
        String PERSISTENT_REPLAY_TIME_BASED_START_TIME =
                "solace.messaging.receiver.persistent.replay.timebased-start-time";
        /**
         * Replication group message id a replay starts after.
         */
        @PropertiesKey(target = PersistentMessageReceiverBuilder.class, valueType = String.class)
        String PERSISTENT_REPLAY_REPLICATION_GROUP_MESSAGE_ID =
                "solace.messaging.receiver.persistent.replay.replication-group-message-id";
        /**
         * Listener told when the receiver becomes active or passive.
         */
        @PropertiesKey(target = PersistentMessageReceiverBuilder.class, valueType = ReceiverStateChangeListener.class)
        String PERSISTENT_STATE_CHANGE_LISTENER = "solace.messaging.receiver.persistent.state-change-listener";
    }

    /**
     * Keys of the headers of a message.
     */
    interface MessageProperties {
        /**
         * Correlation id header of an outbound message, with a String value for
         * OutboundMessageBuilder; every key in this group starts with solace.messaging.message.,
         * which keeps it apart from the service, browser and receiver keys.
         */
        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = String.class)
        String CORRELATION_ID = "solace.messaging.message.correlation-id";
        /**
         * Expiration header, declared as a primitive long, unlike the ZonedDateTime used for the
         * replay start time; nothing in the key fixes its unit.
         */
        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = long.class)
        String EXPIRATION = "solace.messaging.message.expiration";
        /**
         * Sequence number header, also a long, so a value such as 3000000000, which would overflow
         * an int, still fits.
         */
        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = long.class)
        String SEQUENCE_NUMBER = "solace.messaging.message.sequence-number";
        /**
         * Priority header, declared as int; unlike QUEUE_BROWSER_WINDOW_SIZE with its 1 to 255, no
         * range is stated for it here.
         */
        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = int.class)
        String PRIORITY = "solace.messaging.message.priority";
        /**
         * Application message id header with a String value; it is a separate key from
         * CORRELATION_ID, so setting one leaves the other untouched.
         */
        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = String.class)
        String APPLICATION_MESSAGE_ID = "solace.messaging.message.application-message-id";
        /**
         * Application message type header, a String; it shares the application- prefix of the key
         * above but holds its own value.
         */
        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = String.class)
        String APPLICATION_MESSAGE_TYPE = "solace.messaging.message.application-message-type";
        /**
         * Class of service header, declared as int like PRIORITY; the declared type, not anything
         * in the key string, is what tells a typed conversion how to read the value.
         */
        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = int.class)
        String CLASS_OF_SERVICE = "solace.messaging.message.class-of-service";
        /**
         * Sender id header, a String for OutboundMessageBuilder; it is separate from
         * ServiceProperties.CLIENT_NAME, which targets MessagingService and names the session
         * instead of a message.
         */
        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = String.class)
        String SENDER_ID = "solace.messaging.message.sender-id";
        /**
         * HTTP content type header of a message, a String; it and the key below are the only keys
         * in this group that mention HTTP.
         */
        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = String.class)
        String HTTP_CONTENT_TYPE = "solace.messaging.message.http-content-type";
        /**
         * HTTP content encoding header, a String; like every key in MessageProperties it sets no
         * required flag, in contrast to ServiceProperties.HOST.
         */
        @PropertiesKey(target = OutboundMessageBuilder.class, valueType = String.class)
        String HTTP_CONTENT_ENCODING = "solace.messaging.message.http-content-encoding";
    }
}
