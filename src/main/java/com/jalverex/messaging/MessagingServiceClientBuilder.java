/*
 * Collects a configuration profile and service properties, then hands both to a new
 * MessagingServiceImpl when build is called.
 */
package com.jalverex.messaging;

import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.config.profile.ConfigurationProfile;
import com.jalverex.messaging.util.internal.Validation;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Builds a {@link MessagingService}.
 */
@ProviderType
public class MessagingServiceClientBuilder {

    private final ConfigurationProfile configurationProfile;
    /**
     * Accumulates every fromProperties call; a later call's value replaces an earlier one for the
     * same key.
     */
    private final Properties properties = new Properties();

    MessagingServiceClientBuilder(ConfigurationProfile configurationProfile) {
        Validation.nullIllegal(configurationProfile, "Configuration profile can't be null");
        this.configurationProfile = configurationProfile;
    }

    /**
     * @param configuration service properties, keys of {@link SolaceProperties.ServiceProperties}
     * @return this builder
     */
    public MessagingServiceClientBuilder fromProperties(Properties configuration) {
        Validation.nullIllegal(configuration, "Configuration can't be null");
        // putAll copies the entries now, so later changes to the caller's Properties object don't
        // reach this builder.
        properties.putAll(configuration);
        return this;
    }

    /**
     * @return a new, not yet connected service
     */
    public MessagingService build() {
        // Every build passes this same Properties object; MessagingServiceImpl copies it before
        // adding the resolved client name.
        return new MessagingServiceImpl(configurationProfile, properties);
    }
}
