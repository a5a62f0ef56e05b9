package com.jalverex.messaging.util;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Marks an object whose errors can be monitored.
 */
@ProviderType
public interface ErrorMonitoring {
}
