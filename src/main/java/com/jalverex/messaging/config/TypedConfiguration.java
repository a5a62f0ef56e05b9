package com.jalverex.messaging.config;

import com.jalverex.messaging.util.TypedProperties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A source of typed configuration properties.
 */
@ProviderType
@FunctionalInterface
public interface TypedConfiguration {

    /**
     * @return the configuration
     */
    TypedProperties getConfiguration();
}
