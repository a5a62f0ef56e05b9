package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.util.LifecycleControl;

/**
 * A {@link LifecycleControl.TerminationEvent}.
 */
@Internal
public class TerminationEventImpl implements LifecycleControl.TerminationEvent {

    /**
     * All fields are final, so an event never changes once built. The cause may be null when the
     * termination had none.
     */
    private final long timestamp;
    private final String message;
    private final PubSubPlusClientException cause;

    /**
     * @param timestamp time in ms of the termination
     * @param message   a description of the termination
     * @param cause     the cause, or {@code null}
     */
    public TerminationEventImpl(long timestamp, String message, PubSubPlusClientException cause) {
        this.timestamp = timestamp;
        this.message = message;
        this.cause = cause;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public PubSubPlusClientException getCause() {
        return cause;
    }
}
