package com.jalverex.messaging;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Builds request-reply message publishers; this library offers no members for them yet.
 */
@ProviderType
public interface RequestReplyMessagePublisherBuilder {
}
