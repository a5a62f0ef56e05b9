/*
 * Adapts a plain java.util.Properties object into typed persistent receiver configuration. The
 * factory checks for null and keeps the given object. No conversion happens until
 * getConfiguration, which runs the converter on each call rather than once at construction.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.PersistentMessageReceiverBuilder;
import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Persistent receiver configuration provider backed by given {@link Properties}.
 */
@Internal
@ProviderType
public class ReceiverPropertiesConfigurationProvider implements TypedConfiguration
{
    /**
     * This holds a reference to the caller's Properties, not a copy taken at construction.
     */
    private final Properties configurationSource;

    private ReceiverPropertiesConfigurationProvider(Properties configurationSource)
    {
        this.configurationSource = configurationSource;
    }

    public static ReceiverPropertiesConfigurationProvider of(Properties configurationSource)
    {
        Validation.nullIllegal(configurationSource, "Argument configurationSource can't be null");
        return new ReceiverPropertiesConfigurationProvider(configurationSource);
    }

    /**
     * Each call builds a new TypedProperties from the current contents, filtered to the keys that
     * target the persistent receiver builder.
     */
    @Override
    public TypedProperties getConfiguration() {
        // Keys of other targets are dropped; values are typed by their keys.
        return MessagePropertiesConverter.toTypedProperties(configurationSource, PersistentMessageReceiverBuilder.class);
    }
}
