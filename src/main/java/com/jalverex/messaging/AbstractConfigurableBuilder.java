package com.jalverex.messaging;

import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.config.profile.ConfigurationProfile;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;

import java.util.ArrayList;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Base of the builders configured by a profile's defaults and the providers added to them.
 */
@Internal
@ProviderType
public abstract class AbstractConfigurableBuilder {

    /**
     * The profile whose defaults the configuration starts from.
     */
    protected final ConfigurationProfile activeProfile;

    /**
     * The providers added so far, laid on the defaults in this order.
     */
    protected final List<TypedConfiguration> configProviders = new ArrayList<>();

    AbstractConfigurableBuilder(ConfigurationProfile activeProfile) {
        this.activeProfile = activeProfile;
    }

    /**
     * @return the defaults with each provider's configuration laid on top in order, validated
     * @throws IllegalArgumentException when the result is not valid
     */
    TypedProperties composeConfiguration() throws IllegalArgumentException {
        // Each call starts from a new defaults object. Providers are laid on in the order they
        // were added, so a later provider's value for a key replaces an earlier one's, and keys a
        // provider leaves out keep the value below.
        TypedProperties configuration = createDefaultConfiguration();
        for (TypedConfiguration provider : configProviders) {
            TypedProperties layer = provider.getConfiguration();
            for (String key : layer.keySet()) {
                configuration.setObjectProperty(key, layer.getObjectProperty(key));
            }
        }
        // Only the merged result is validated, so one provider may hold a partial set as long as
        // all layers together are valid.
        validate(configuration);
        return configuration;
    }

    /**
     * @param properties the composed configuration
     * @throws IllegalArgumentException when it is not valid
     */
    abstract void validate(TypedProperties properties) throws IllegalArgumentException;

    /**
     * @return a new configuration holding the defaults
     */
    abstract TypedProperties createDefaultConfiguration();
}
