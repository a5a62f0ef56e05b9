package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.PubSubPlusClientException;

/**
 * A {@link MessagingService.ServiceEvent} stamped when created: the time, message and cause of a
 * {@link TerminationEventImpl}, with the broker it concerns.
 */
@Internal
public class ServiceEventImpl extends TerminationEventImpl implements MessagingService.ServiceEvent {

    private final String brokerUri;

    /**
     * @param brokerUri the broker the event concerns
     * @param cause     the cause, or {@code null}
     * @param message   a description of the event
     */
    public ServiceEventImpl(String brokerUri, Exception cause, String message) {
        // The timestamp is taken when the event is built, not passed in. A null cause stays null
        // and is not wrapped.
        super(System.currentTimeMillis(), message, cause == null ? null : PubSubPlusClientException.of(cause));
        this.brokerUri = brokerUri;
    }

    @Override
    public String getBrokerURI() {
        return brokerUri;
    }
}
