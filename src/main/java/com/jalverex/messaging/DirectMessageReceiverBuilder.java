package com.jalverex.messaging;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Builds direct message receivers; this library offers no members for them yet.
 */
@ProviderType
public interface DirectMessageReceiverBuilder {
}
