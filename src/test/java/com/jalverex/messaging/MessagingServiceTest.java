/*
 * Tests connecting and disconnecting a service and supplies the service factory that the other
 * tests build on.
 */
package com.jalverex.messaging;

import com.jalverex.messaging.config.SolaceProperties;
import com.jalverex.messaging.config.profile.ConfigurationProfile;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessagingServiceTest {

    /**
     * @return a service built as an application builds one, for the in-memory broker of the given host
     */
    static MessagingService service(String host) {
        Properties properties = new Properties();
        // With a null host the HOST property stays unset, which connectWithoutHostFails relies on
        // to make connect fail.
        if (host != null) {
            properties.setProperty(SolaceProperties.ServiceProperties.HOST, host);
        }
        // The V1 profile gives the defaults, and the properties set above are applied over them.
        return MessagingService.builder(ConfigurationProfile.V1).fromProperties(properties).build();
    }

    @Test
    void connectsAndDisconnects() {
        MessagingService service = service("localhost").connect();
        assertTrue(service.isConnected());
        service.disconnect();
        assertFalse(service.isConnected());
    }

    @Test
    void connectWithoutHostFails() {
        MessagingService service = service(null);
        // Connecting without a host throws and leaves the service disconnected.
        assertThrows(PubSubPlusClientException.class, service::connect);
        assertFalse(service.isConnected());
    }
}
