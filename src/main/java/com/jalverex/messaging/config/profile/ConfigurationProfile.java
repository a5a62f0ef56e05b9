package com.jalverex.messaging.config.profile;

import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.util.TypedProperties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A set of defaults that builders start from.
 */
@ProviderType
public enum ConfigurationProfile {
    /**
     * The defaults of this library's first version.
     */
    V1;

    /**
     * @return the factory of this profile's default configurations
     */
    public ConfigurationObjectFactory getConfigurationObjectFactory() {
        // Each call returns a new factory. The factory holds no state, so every instance builds
        // the same defaults.
        return new ConfigurationObjectFactory();
    }

    /**
     * Creates the default configurations of a profile; each call gives a new one.
     */
    @ProviderType
    public static class ConfigurationObjectFactory {

        /**
         * @return queue browser defaults: window size 255, 20 reconnection attempts 3000 ms apart
         */
        public TypedConfiguration createMessageQueueBrowserConfiguration() {
            // The defaults are built inside the lambda, so each getConfiguration() call returns a
            // new object that callers may change without affecting later calls.
            return () -> {
                TypedProperties defaults = new TypedProperties.TypedPropertiesImpl();
                // 255 is the top of the window size's 1 to 255 range.
                defaults.setIntegerProperty(SolaceProperties.QueueBrowserProperties.QUEUE_BROWSER_WINDOW_SIZE, 255);
                defaults.setIntegerProperty(
                        SolaceProperties.QueueBrowserProperties.QUEUE_BROWSER_RECONNECTION_ATTEMPTS, 20);
                // With 20 attempts 3000 ms apart, the waits add up to 20 × 3000 = 60000 ms.
                defaults.setIntegerProperty(
                        SolaceProperties.QueueBrowserProperties.QUEUE_BROWSER_RECONNECTION_ATTEMPTS_WAIT_INTERVAL, 3000);
                return defaults;
            };
        }

        /**
         * @return persistent receiver defaults: messages acknowledged once the handler returns
         */
        public TypedConfiguration createPersistentReceiverConfiguration() {
            return () -> {
                TypedProperties defaults = new TypedProperties.TypedPropertiesImpl();
                // Stored as text, matching the key's String value type and the AUTO_ACK spelling
                // it documents.
                defaults.setProperty(SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_ACK_STRATEGY, "AUTO_ACK");
                return defaults;
            };
        }
    }
}
