package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A persistent receiver configuration provider holding the settings its factory method put in.
 */
@Internal
@ProviderType
abstract class ReceiverConfigurationProvider implements TypedConfiguration
{
    /**
     * Filled in by each subclass constructor, or by a static factory in this package.
     */
    final TypedProperties configuration = new TypedProperties.TypedPropertiesImpl();

    /**
     * Returns the held instance itself.
     */
    @Override
    public TypedProperties getConfiguration() {
        return configuration;
    }
}
