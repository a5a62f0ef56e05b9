package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.config.profile.ConfigurationProfile;

import org.osgi.annotation.versioning.ProviderType;

/**
 * What the receivers and their builders see of a {@link MessagingService}.
 */
@Internal
@ProviderType
public interface MessagingServiceInternalView {

    /**
     * @return the profile whose defaults the builders start from
     */
    ConfigurationProfile getActiveProfile();

    /**
     * @return the service's session with the broker
     */
    ClientSession getClientSession();

    /**
     * @return {@code true} while the service is connected
     */
    boolean isConnected();

    /**
     * @param listener told when the service attempts to reconnect
     */
    void addReconnectionAttemptListener(MessagingService.ReconnectionAttemptListener listener);

    /**
     * @param listener the listener to remove
     */
    void removeReconnectionAttemptListener(MessagingService.ReconnectionAttemptListener listener);
}
