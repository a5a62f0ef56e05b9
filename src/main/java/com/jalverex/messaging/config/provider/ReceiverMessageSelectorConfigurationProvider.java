/*
 * Puts a message selector expression into receiver configuration under the selector query key. The
 * factory rejects null or empty expressions, so a provider never stores an empty selector. The
 * receiver sets a selector on its flow only when this key holds a non-empty value.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configuration provider for the message selector of a persistent receiver.
 */
@Internal
@ProviderType
public class ReceiverMessageSelectorConfigurationProvider extends ReceiverConfigurationProvider
{
    private ReceiverMessageSelectorConfigurationProvider(String selectorQueryExpression)
    {
        configuration.setProperty(SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_SELECTOR_QUERY,
                selectorQueryExpression);
    }

    public static ReceiverMessageSelectorConfigurationProvider messageSelector(String selectorQueryExpression)
    {
        Validation.nullOrEmptyIllegal(selectorQueryExpression, "selector query expression can't be null or empty");
        return new ReceiverMessageSelectorConfigurationProvider(selectorQueryExpression);
    }
}
