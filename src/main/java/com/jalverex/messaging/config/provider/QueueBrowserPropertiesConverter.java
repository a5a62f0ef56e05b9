package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.MessageQueueBrowserBuilder;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Converts {@link Properties} with queue browser settings to {@link TypedProperties}, as
 * {@link MessagePropertiesConverter#toTypedProperties(Properties)} does for message properties.
 */
@Internal
@ProviderType
public final class QueueBrowserPropertiesConverter
{
    /**
     * Private so the class is used only through its static method.
     */
    private QueueBrowserPropertiesConverter() {}

    /**
     * @param source user properties, it can't be null.
     * @return the properties whose keys configure a {@link MessageQueueBrowserBuilder}, typed; others are dropped
     */
    public static TypedProperties toTypedProperties(Properties source)
    {
        // The class argument picks which keys are kept: here those of QueueBrowserProperties,
        // whose target is MessageQueueBrowserBuilder. Keys of other groups in the same source are
        // dropped.
        return MessagePropertiesConverter.toTypedProperties(source, MessageQueueBrowserBuilder.class);
    }
}
