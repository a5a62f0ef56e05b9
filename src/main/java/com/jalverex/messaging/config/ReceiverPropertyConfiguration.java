package com.jalverex.messaging.config;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A receiver builder configured from properties.
 */
@ProviderType
public interface ReceiverPropertyConfiguration {

    /**
     * @param configuration properties whose keys are those of {@link SolaceProperties} for the builder
     * @return this builder
     */
    ReceiverPropertyConfiguration fromProperties(Properties configuration);
}
