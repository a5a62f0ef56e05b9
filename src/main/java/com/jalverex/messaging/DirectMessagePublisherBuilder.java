package com.jalverex.messaging;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Builds direct message publishers; this library offers no members for them yet.
 */
@ProviderType
public interface DirectMessagePublisherBuilder {
}
