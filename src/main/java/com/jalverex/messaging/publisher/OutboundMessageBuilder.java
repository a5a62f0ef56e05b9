package com.jalverex.messaging.publisher;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Builds messages to publish; this library offers no members for it yet. The message keys of
 * {@code SolaceProperties} name it as their target.
 */
@ProviderType
public interface OutboundMessageBuilder {
}
