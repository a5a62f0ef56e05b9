/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp;

/** A client's session with a broker. Create one with {@code InMemoryBroker.createSession}. */
public interface JCSMPSession {

    /** @throws JCSMPException when no host is given */
    void connect() throws JCSMPException;

    void closeSession();

    boolean isClosed();

    /** @return {@code false}: the in-memory broker's sessions don't reconnect */
    boolean isReconnecting();

    /** @return the name of the connected broker's router, {@code null} when not connected */
    String getVirtualRouterName();

    /** @return the channel to the connected broker, {@code null} when not connected */
    ClientChannel getClientChannel();

    /** Changes a property; the client name, for one, takes effect at once. */
    void setProperty(String name, Object value);

    /** @throws JCSMPErrorResponseException with subcode 20 when the durable queue doesn't exist */
    Browser createBrowser(BrowserProperties properties, FlowEventHandler handler) throws JCSMPException;

    /** @throws JCSMPErrorResponseException with subcode 20 when the durable queue doesn't exist */
    FlowReceiver createFlow(XMLMessageListener listener, ConsumerFlowProperties properties, FlowEventHandler handler)
            throws JCSMPException;

    /** Creates a durable queue unless it exists. */
    void provision(Queue queue, boolean exclusive) throws JCSMPException;

    /** Adds a topic subscription to a queue; the listener is told of the outcome on another thread. */
    void addSubscription(Queue queue, Topic topic, JCSMPResponseListener listener);

    /** Removes a topic subscription from a queue; the listener is told of the outcome on another thread. */
    void removeSubscription(Queue queue, Topic topic, JCSMPResponseListener listener);

    /** The connection to a broker. */
    final class ClientChannel {
        private final SmfClient smfClient;

        public ClientChannel(String remoteHost) {
            this.smfClient = new SmfClient(remoteHost);
        }

        public SmfClient getSmfClient() {
            return smfClient;
        }
    }

    /** The protocol client of a connection. */
    final class SmfClient {
        private final String remoteHost;

        SmfClient(String remoteHost) {
            this.remoteHost = remoteHost;
        }

        public String getRemoteHost() {
            return remoteHost;
        }
    }
}
