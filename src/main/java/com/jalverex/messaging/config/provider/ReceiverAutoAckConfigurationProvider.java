package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.util.internal.Internal;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Configuration provider for the acknowledgement strategy of a persistent receiver.
 */
@Internal
@ProviderType
public class ReceiverAutoAckConfigurationProvider extends ReceiverConfigurationProvider
{
    /**
     * Kept as a plain string. The receiver compares it exactly with "AUTO_ACK", so any other value
     * means client acknowledgement.
     */
    private ReceiverAutoAckConfigurationProvider(String ackStrategy)
    {
        configuration.setProperty(SolaceProperties.ReceiverProperties.PERSISTENT_MESSAGE_ACK_STRATEGY, ackStrategy);
    }

    /**
     * @return a provider of acknowledgement once the message handler returns
     */
    public static ReceiverAutoAckConfigurationProvider autoAck()
    {
        return new ReceiverAutoAckConfigurationProvider("AUTO_ACK");
    }

    /**
     * @return a provider of acknowledgement by the application only
     */
    public static ReceiverAutoAckConfigurationProvider clientAck()
    {
        // With this strategy the application must call ack. Messages not acknowledged go back to
        // the queue when the flow closes.
        return new ReceiverAutoAckConfigurationProvider("CLIENT_ACK");
    }
}
