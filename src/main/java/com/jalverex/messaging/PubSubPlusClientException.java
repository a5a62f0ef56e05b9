package com.jalverex.messaging;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Unchecked exception thrown by the messaging API when an operation fails.
 */
@ProviderType
public class PubSubPlusClientException extends RuntimeException {

    /**
     * A fixed value keeps serialized instances readable while the class's fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public PubSubPlusClientException(String message) {
        super(message);
    }

    /**
     * @param cause the cause of the failure
     */
    public PubSubPlusClientException(Throwable cause) {
        // The message becomes the cause's toString(), or null when the cause is null.
        super(cause);
    }

    /**
     * @param message the detail message
     * @param cause   the cause of the failure
     */
    public PubSubPlusClientException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns the given throwable when it is already a {@link PubSubPlusClientException}, otherwise wraps it.
     *
     * @param cause the cause of the failure
     * @return the cause as a {@link PubSubPlusClientException}
     */
    public static PubSubPlusClientException of(Throwable cause) {
        // Avoids wrapping twice: an existing PubSubPlusClientException, including the subclasses
        // below, comes back as the same object with its type and message kept. A null cause gives
        // a new exception with neither cause nor message.
        return cause instanceof PubSubPlusClientException ? (PubSubPlusClientException) cause
                : new PubSubPlusClientException(cause);
    }

    /**
     * Thrown when a message payload can't be converted as requested.
     */
    public static class IncompatibleMessageException extends PubSubPlusClientException {
        /**
         * Code that handles several of these must catch the nested subclasses before
         * PubSubPlusClientException. A parent catch placed first makes the later ones unreachable,
         * and the compiler rejects that.
         */
        private static final long serialVersionUID = 1L;

        public IncompatibleMessageException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when a blocking request was interrupted or cancelled.
     */
    public static class RequestInterruptedException extends PubSubPlusClientException {
        private static final long serialVersionUID = 1L;

        public RequestInterruptedException(String message) {
            super(message);
        }

        public RequestInterruptedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown when a resource such as a queue is missing on the broker.
     */
    public static class MissingResourceException extends PubSubPlusClientException {
        private static final long serialVersionUID = 1L;

        public MissingResourceException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown when a resource can't be provisioned on the broker.
     */
    public static class ResourceProvisioningException extends PubSubPlusClientException {
        private static final long serialVersionUID = 1L;

        public ResourceProvisioningException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown when access to a resource is refused.
     */
    public static class AuthorizationException extends PubSubPlusClientException {
        private static final long serialVersionUID = 1L;

        public AuthorizationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown when a capability is not supported by the service.
     */
    public static class ServiceCapabilityException extends PubSubPlusClientException {
        private static final long serialVersionUID = 1L;

        public ServiceCapabilityException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown when a termination leaves messages undelivered.
     */
    public static class IncompleteMessageDeliveryException extends PubSubPlusClientException {
        private static final long serialVersionUID = 1L;

        public IncompleteMessageDeliveryException(String message) {
            super(message);
        }
    }
}
