/*
 * Builds queue browser settings as string properties and turns them into typed properties when
 * asked. Each static factory checks its argument, creates a fresh provider and stores the value
 * under one fixed key. getConfiguration then passes that single-entry Properties to
 * QueueBrowserPropertiesConverter.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configuration provider for queue browser settings.
 * Each factory method creates a new provider holding a single setting.
 */
@Internal
@ProviderType
public class QueueBrowserConfigurationProvider implements TypedConfiguration
{
    /**
     * Holds only the key written by the factory that built this instance, with numbers kept as
     * decimal text.
     */
    private final Properties configurationSource = new Properties();

    private QueueBrowserConfigurationProvider() {}

    public static QueueBrowserConfigurationProvider messageSelector(String selectorQueryExpression)
    {
        Validation.nullOrEmptyIllegal(selectorQueryExpression, "selector query expression can't be null or empty");
        QueueBrowserConfigurationProvider provider = new QueueBrowserConfigurationProvider();
        provider.configurationSource.setProperty("solace.messaging.queue-browser.selector-query", selectorQueryExpression);
        return provider;
    }

    public static QueueBrowserConfigurationProvider windowSize(int windowSize)
    {
        // The check runs before construction, so a rejected size never yields a provider.
        Validation.outOfRangeIllegal(1, 255, windowSize, "Window size can't be outside of 1-255 range");
        QueueBrowserConfigurationProvider provider = new QueueBrowserConfigurationProvider();
        // The int is stored as its decimal text, for example 64 becomes "64", and is parsed back
        // only during conversion.
        provider.configurationSource.setProperty("solace.messaging.queue-browser.persistent.transport-window-size", String.valueOf(windowSize));
        return provider;
    }

    @Override
    public TypedProperties getConfiguration() {
        // Conversion runs on every call, so each call builds a new TypedProperties from the stored
        // source.
        return QueueBrowserPropertiesConverter.toTypedProperties(this.configurationSource);
    }
}
