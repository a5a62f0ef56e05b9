/*
 * Wraps caller-supplied Properties as a queue browser configuration and converts them to typed
 * values only when getConfiguration is called.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Queue browser configuration provider backed by given {@link Properties}.
 */
@Internal
@ProviderType
public class QueueBrowserPropertiesConfigurationProvider implements TypedConfiguration
{
    private final Properties configurationSource;

    private QueueBrowserPropertiesConfigurationProvider(Properties configurationSource)
    {
        // The reference is kept, not copied, so later changes the caller makes to this Properties
        // object are read by the next getConfiguration call.
        this.configurationSource = configurationSource;
    }

    public static QueueBrowserPropertiesConfigurationProvider of(Properties configurationSource)
    {
        // Null is rejected here, so getConfiguration never receives a null source.
        Validation.nullIllegal(configurationSource, "Argument configurationSource can't be null");
        return new QueueBrowserPropertiesConfigurationProvider(configurationSource);
    }

    @Override
    public TypedProperties getConfiguration() {
        return QueueBrowserPropertiesConverter.toTypedProperties(this.configurationSource);
    }
}
