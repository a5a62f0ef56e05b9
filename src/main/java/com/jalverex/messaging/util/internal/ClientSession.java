package com.jalverex.messaging.util.internal;

import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.config.SolaceProperties;
import com.solacesystems.jcsmp.Browser;
import com.solacesystems.jcsmp.BrowserProperties;
import com.solacesystems.jcsmp.ConsumerFlowProperties;
import com.solacesystems.jcsmp.FlowEventHandler;
import com.solacesystems.jcsmp.FlowReceiver;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.JCSMPResponseListener;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.SessionEventArgs;
import com.solacesystems.jcsmp.Topic;
import com.solacesystems.jcsmp.XMLMessageListener;
import com.solacesystems.jcsmp.impl.InMemoryBroker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * The session of a {@link MessagingService} with the broker. It tells its listeners when the service closes the
 * session and when the broker ends it.
 */
@Internal
@ProviderType
public class ClientSession {

    private static final Log logger = LogFactory.getLog(ClientSession.class);

    /**
     * Service property keys and the session properties they set.
     */
    private static final Map<String, String> SESSION_PROPERTY_NAMES = new HashMap<>();

    static {
        // Only these five keys reach the session. Any other service property is skipped by the
        // constructor and rejected by updateProperty.
        SESSION_PROPERTY_NAMES.put(SolaceProperties.ServiceProperties.HOST, JCSMPProperties.HOST);
        SESSION_PROPERTY_NAMES.put(SolaceProperties.ServiceProperties.VPN_NAME, JCSMPProperties.VPN_NAME);
        SESSION_PROPERTY_NAMES.put(SolaceProperties.ServiceProperties.USER_NAME, JCSMPProperties.USERNAME);
        SESSION_PROPERTY_NAMES.put(SolaceProperties.ServiceProperties.PASSWORD, JCSMPProperties.PASSWORD);
        SESSION_PROPERTY_NAMES.put(SolaceProperties.ServiceProperties.CLIENT_NAME, JCSMPProperties.CLIENT_NAME);
    }

    /**
     * Filled by the constructor before the session is created. The host read back from it names
     * the broker in service events.
     */
    private final JCSMPProperties sessionProperties = new JCSMPProperties();
    private final JCSMPSession session;
    /**
     * Copy-on-write lists let listeners be added or removed while events are delivered on another
     * thread, without locking. Each delivery iterates over a snapshot.
     */
    private final List<MessagingService.ServiceInterruptionListener> serviceInterruptionListeners =
            new CopyOnWriteArrayList<>();
    private final List<ClientSessionStateListener> clientSessionStateListeners = new CopyOnWriteArrayList<>();

    /**
     * @param serviceProperties the service's properties; those of {@link SolaceProperties.ServiceProperties} set
     *                          up the session
     */
    public ClientSession(Properties serviceProperties) {
        // stringPropertyNames includes the defaults of the Properties object and skips entries
        // whose key or value is not a string.
        for (String name : serviceProperties.stringPropertyNames()) {
            String sessionPropertyName = SESSION_PROPERTY_NAMES.get(name);
            if (sessionPropertyName != null) {
                sessionProperties.setProperty(sessionPropertyName, serviceProperties.getProperty(name));
            }
        }
        // Created only after sessionProperties is filled, because the session takes its settings
        // from it. Field initializers have already run, so both listener lists exist when the
        // first event arrives.
        this.session = InMemoryBroker.createSession(sessionProperties, this::onSessionEvent);
    }

    /**
     * @throws JCSMPException when the broker can't be reached
     */
    public void connect() throws JCSMPException {
        session.connect();
    }

    /**
     * Closes the session and tells the {@link ClientSessionStateListener}s.
     */
    public void close() {
        // The session is closed before listeners are told, so they already see it closed. The
        // event carries no cause.
        session.closeSession();
        MessagingService.ServiceEvent event = new ServiceEventImpl(getBrokerUri(), null, "Session is closed");
        clientSessionStateListeners.forEach(listener -> listener.onClosed(event));
    }

    /**
     * The broker ended the session: the {@link MessagingService.ServiceInterruptionListener}s are told.
     */
    private void onSessionEvent(SessionEventArgs event) {
        // Every session event is treated as an interruption; the event's kind is only logged.
        if (logger.isWarnEnabled()) {
            logger.warn("Session event " + event.getEvent() + ": " + event.getInfo());
        }
        MessagingService.ServiceEvent serviceEvent =
                new ServiceEventImpl(getBrokerUri(), event.getException(), event.getInfo());
        serviceInterruptionListeners.forEach(listener -> listener.onServiceInterrupted(serviceEvent));
    }

    private String getBrokerUri() {
        // Read from the properties given at construction. updateProperty changes only the live
        // session, so a host set through it is not reflected here.
        return sessionProperties.getStringProperty(JCSMPProperties.HOST);
    }

    /**
     * @return {@code true} while the session is connected
     */
    public boolean isConnected() {
        // Derived only from whether the session is closed.
        return !session.isClosed();
    }

    /**
     * @return {@code true} while the session is reconnecting
     */
    public boolean isReconnecting() {
        return session.isReconnecting();
    }

    /**
     * @return the name of the broker's router
     */
    public String getVirtualRouterName() {
        return session.getVirtualRouterName();
    }

    /**
     * @return the channel to the broker, {@code null} when not connected
     */
    public JCSMPSession.ClientChannel getClientChannel() {
        return session.getClientChannel();
    }

    /**
     * Changes a service property on the live session.
     *
     * @param name  a key of {@link SolaceProperties.ServiceProperties}
     * @param value the new value
     * @throws IllegalArgumentException when the key is not a service property
     */
    public void updateProperty(String name, Object value) {
        // Uses the same key mapping as the constructor. An unmapped key throws before the session
        // is touched.
        String sessionPropertyName = SESSION_PROPERTY_NAMES.get(name);
        if (sessionPropertyName == null) {
            throw new IllegalArgumentException("Unknown service property " + name);
        }
        // Changes the live session only; sessionProperties keeps the value it had at construction.
        session.setProperty(sessionPropertyName, value);
    }

    public Browser createBrowser(BrowserProperties browserProperties, FlowEventHandler flowEventHandler)
            throws JCSMPException {
        return session.createBrowser(browserProperties, flowEventHandler);
    }

    public FlowReceiver createFlow(XMLMessageListener listener, ConsumerFlowProperties flowProperties,
            FlowEventHandler flowEventHandler) throws JCSMPException {
        return session.createFlow(listener, flowProperties, flowEventHandler);
    }

    /**
     * Creates a durable queue on the broker unless it exists.
     */
    public void provision(Queue queue, boolean exclusive) throws JCSMPException {
        session.provision(queue, exclusive);
    }

    public void addSubscription(Queue queue, Topic topic, JCSMPResponseListener listener) {
        session.addSubscription(queue, topic, listener);
    }

    public void removeSubscription(Queue queue, Topic topic, JCSMPResponseListener listener) {
        session.removeSubscription(queue, topic, listener);
    }

    /**
     * Adding the same listener twice makes it get each event twice. Removing it drops one
     * occurrence.
     */
    public void addServiceInterruptionListener(MessagingService.ServiceInterruptionListener listener) {
        serviceInterruptionListeners.add(listener);
    }

    public void removeServiceInterruptionListener(MessagingService.ServiceInterruptionListener listener) {
        serviceInterruptionListeners.remove(listener);
    }

    public void addClientSessionStateListener(ClientSessionStateListener listener) {
        clientSessionStateListeners.add(listener);
    }

    public void removeClientSessionStateListener(ClientSessionStateListener listener) {
        clientSessionStateListeners.remove(listener);
    }

    /**
     * Told when the service closes its session.
     */
    @FunctionalInterface
    public interface ClientSessionStateListener {

        /**
         * @param event time, description and cause of the closure
         */
        void onClosed(MessagingService.ServiceEvent event);
    }
}
