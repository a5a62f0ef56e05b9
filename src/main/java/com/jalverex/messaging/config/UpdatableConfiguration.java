package com.jalverex.messaging.config;

import com.jalverex.messaging.PubSubPlusClientException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configuration that can be changed after it is in use.
 */
@ProviderType
public interface UpdatableConfiguration {

    /**
     * @param property the property's key
     * @param value    the new value
     * @throws PubSubPlusClientException when the change can't be made
     */
    void updateProperty(String property, Object value) throws PubSubPlusClientException;
}
