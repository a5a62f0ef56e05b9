package com.jalverex.messaging.config;

import org.osgi.annotation.versioning.ProviderType;

/**
 * What a receiver does when the queue it consumes from is missing.
 */
@ProviderType
public interface MissingResourcesCreationConfiguration {

    /**
     * @param strategy whether a missing queue is created
     * @return this builder
     */
    MissingResourcesCreationConfiguration withMissingResourcesCreationStrategy(MissingResourcesCreationStrategy strategy);

    /**
     * Whether a missing queue is created.
     */
    enum MissingResourcesCreationStrategy {
        /**
         * A missing queue fails the start.
         */
        DO_NOT_CREATE,
        /**
         * A missing queue is created when the receiver starts.
         */
        CREATE_ON_START
    }
}
