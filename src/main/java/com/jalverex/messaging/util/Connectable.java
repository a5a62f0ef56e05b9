package com.jalverex.messaging.util;

import com.jalverex.messaging.PubSubPlusClientException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * An object that connects to a messaging service.
 */
@ProviderType
public interface Connectable {

    /**
     * Connects, blocking until connected.
     *
     * @return the connected object
     * @throws PubSubPlusClientException when the connection fails
     */
    Connectable connect() throws PubSubPlusClientException;

    /**
     * Disconnects, blocking until disconnected.
     */
    void disconnect();

    /**
     * @return {@code true} while connected
     */
    boolean isConnected();
}
