/*
 * Records, under the missing resource creation key, what a persistent receiver does when its queue
 * does not exist. The factory rejects null, so the constructor's call to name() always has a
 * strategy to work on. At start, the receiver compares the stored name with CREATE_ON_START and
 * provisions the queue only if the queue is durable.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.MissingResourcesCreationConfiguration.MissingResourcesCreationStrategy;
import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configuration provider for what a persistent receiver does when its queue is missing.
 */
@Internal
@ProviderType
public class ReceiverMissingResourcesCreationConfigurationProvider extends ReceiverConfigurationProvider
{
    private ReceiverMissingResourcesCreationConfigurationProvider(MissingResourcesCreationStrategy strategy)
    {
        // Stored by name, as the properties key takes it.
        configuration.setProperty(
                SolaceProperties.ReceiverProperties.PERSISTENT_MISSING_RESOURCE_CREATION_STRATEGY, strategy.name());
    }

    public static ReceiverMissingResourcesCreationConfigurationProvider of(MissingResourcesCreationStrategy strategy)
    {
        Validation.nullIllegal(strategy, "Missing resources creation strategy can't be null");
        return new ReceiverMissingResourcesCreationConfigurationProvider(strategy);
    }
}
