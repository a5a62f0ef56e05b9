package com.jalverex.messaging.resources;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Identifies a receiver.
 */
@ProviderType
public interface ReceiverInfo {

    /**
     * @return the receiver's id, unique among receivers of its kind
     */
    long getId();

    /**
     * @return the receiver's name
     */
    String getInstanceName();
}
