/*
 * Builds a receiver configuration that carries the application's state change listener. The static
 * factory rejects a null listener before the private constructor writes it into the configuration
 * inherited from the base provider, so every instance of this class holds a listener.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.ReceiverActivationPassivationConfiguration.ReceiverStateChangeListener;
import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configuration provider for the listener told when a persistent receiver becomes active or passive.
 */
@Internal
@ProviderType
public class ReceiverActivationPassivationConfigurationProvider extends ReceiverConfigurationProvider
{
    private ReceiverActivationPassivationConfigurationProvider(ReceiverStateChangeListener listener)
    {
        // The listener goes in as an object, not a string; the receiver reads it back with
        // getObjectProperty and casts it to the listener type.
        configuration.setObjectProperty(SolaceProperties.ReceiverProperties.PERSISTENT_STATE_CHANGE_LISTENER, listener);
    }

    public static ReceiverActivationPassivationConfigurationProvider activationPassivationSupport(
            ReceiverStateChangeListener listener)
    {
        Validation.nullIllegal(listener, "Receiver state change listener can't be null");
        return new ReceiverActivationPassivationConfigurationProvider(listener);
    }
}
