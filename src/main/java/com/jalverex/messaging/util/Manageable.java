package com.jalverex.messaging.util;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Marks an object that can be managed.
 */
@ProviderType
public interface Manageable {
}
