/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.Browser;
import com.solacesystems.jcsmp.BrowserProperties;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.ConsumerFlowProperties;
import com.solacesystems.jcsmp.FlowEvent;
import com.solacesystems.jcsmp.FlowEventArgs;
import com.solacesystems.jcsmp.FlowEventHandler;
import com.solacesystems.jcsmp.FlowReceiver;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.JCSMPResponseListener;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.SessionEvent;
import com.solacesystems.jcsmp.SessionEventArgs;
import com.solacesystems.jcsmp.SessionEventHandler;
import com.solacesystems.jcsmp.Topic;
import com.solacesystems.jcsmp.XMLMessageListener;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.activemq.artemis.selector.filter.BooleanExpression;

/** A client's session with the in-memory broker its host property names. */
final class SessionImpl implements JCSMPSession {

    final JCSMPProperties properties;
    private final SessionEventHandler handler;
    private volatile InMemoryBroker broker;
    /** Browsers and flows, closed with the session. */
    private final List<Runnable> closers = new CopyOnWriteArrayList<>();

    SessionImpl(JCSMPProperties properties, SessionEventHandler handler) {
        this.properties = properties;
        this.handler = handler;
    }

    @Override
    public void connect() throws JCSMPException {
        String host = properties.getStringProperty(JCSMPProperties.HOST);
        if (host == null || host.isEmpty()) {
            throw new JCSMPException("No host to connect to");
        }
        // No network connection is made here: the host string only picks the in-memory broker of
        // that name, which is created on first use, whereas a real JCSMP session opens a
        // connection to that host.
        broker = InMemoryBroker.forHost(host);
        broker.sessions.add(this);
    }

    @Override
    public void closeSession() {
        InMemoryBroker connected = broker;
        if (connected != null) {
            broker = null;
            connected.sessions.remove(this);
            closers.forEach(Runnable::run);
            closers.clear();
        }
    }

    /** The broker ends this session: it is closed and its handler told. */
    void end(String reason) {
        closeSession();
        if (handler != null) {
            handler.handleEvent(new SessionEventArgs(SessionEvent.DOWN_ERROR, reason, new JCSMPException(reason)));
        }
    }

    @Override
    public boolean isClosed() {
        return broker == null;
    }

    @Override
    public boolean isReconnecting() {
        // This session never reconnects, so the result is always false, whereas a real JCSMP
        // session reports true while it retries a lost connection.
        return false;
    }

    @Override
    public String getVirtualRouterName() {
        InMemoryBroker connected = broker;
        return connected == null ? null : connected.routerName;
    }

    @Override
    public ClientChannel getClientChannel() {
        InMemoryBroker connected = broker;
        return connected == null ? null : new ClientChannel(connected.host);
    }

    @Override
    public void setProperty(String name, Object value) {
        properties.setProperty(name, value);
    }

    private InMemoryBroker connected() throws JCSMPException {
        InMemoryBroker connected = broker;
        if (connected == null) {
            throw new JCSMPException("Session is not connected");
        }
        return connected;
    }

    @Override
    public Browser createBrowser(BrowserProperties browserProperties, FlowEventHandler eventHandler)
            throws JCSMPException {
        InMemoryBroker connected = connected();
        BrowserImpl browser = new BrowserImpl(connected, connected.bind(browserProperties.getEndpoint()),
                InMemoryBroker.parseSelector(browserProperties.getSelector()));
        closers.add(browser::close);
        return browser;
    }

    @Override
    public FlowReceiver createFlow(XMLMessageListener listener, ConsumerFlowProperties flowProperties,
            FlowEventHandler eventHandler) throws JCSMPException {
        InMemoryBroker connected = connected();
        FlowImpl flow = new FlowImpl(connected, connected.bind(flowProperties.getEndpoint()),
                InMemoryBroker.parseSelector(flowProperties.getSelector()), listener,
                flowProperties.isActiveFlowIndication() ? eventHandler : null);
        connected.attach(flow, flowProperties.getReplayStartLocation());
        closers.add(flow::close);
        return flow;
    }

    @Override
    public void provision(Queue queue, boolean exclusive) throws JCSMPException {
        connected().createQueue(queue.getName(), exclusive);
    }

    @Override
    public void addSubscription(Queue queue, Topic topic, JCSMPResponseListener listener) {
        changeSubscription(queue, topic, listener, true);
    }

    @Override
    public void removeSubscription(Queue queue, Topic topic, JCSMPResponseListener listener) {
        changeSubscription(queue, topic, listener, false);
    }

    private void changeSubscription(Queue queue, Topic topic, JCSMPResponseListener listener, boolean add) {
        CompletableFuture.runAsync(() -> {
            try {
                connected().subscribe(queue, topic.getName(), add);
                listener.handleSuccess(topic);
            } catch (JCSMPException e) {
                listener.handleError(topic, e);
            }
        });
    }

    /** A browser: reads on from the last message it returned. */
    static final class BrowserImpl implements Browser {
        private final InMemoryBroker broker;
        final InMemoryBroker.QueueState queue;
        final BooleanExpression selector;
        long cursor;
        volatile boolean closed;

        BrowserImpl(InMemoryBroker broker, InMemoryBroker.QueueState queue, BooleanExpression selector) {
            this.broker = broker;
            this.queue = queue;
            this.selector = selector;
        }

        @Override
        public BytesXMLMessage getNext(int timeoutInMillis) throws JCSMPException {
            return broker.browse(this, timeoutInMillis == 0 ? Long.MAX_VALUE : timeoutInMillis);
        }

        @Override
        public BytesXMLMessage getNextNoWait() throws JCSMPException {
            return broker.browse(this, 0);
        }

        @Override
        public void close() {
            closed = true;
            broker.wakeUp();
        }
    }

    /** A flow: its own thread hands the queue's messages to the listener. */
    static final class FlowImpl implements FlowReceiver {
        private final InMemoryBroker broker;
        final InMemoryBroker.QueueState queue;
        final BooleanExpression selector;
        private final XMLMessageListener listener;
        /** Told of activation changes; {@code null} when the flow didn't ask for them. */
        private final FlowEventHandler activationHandler;
        volatile boolean closed;
        private Thread thread;

        FlowImpl(InMemoryBroker broker, InMemoryBroker.QueueState queue, BooleanExpression selector,
                XMLMessageListener listener, FlowEventHandler activationHandler) {
            this.broker = broker;
            this.queue = queue;
            this.selector = selector;
            this.listener = listener;
            this.activationHandler = activationHandler;
        }

        void tell(FlowEvent event) {
            if (activationHandler != null) {
                activationHandler.handleEvent(this, new FlowEventArgs(event, null));
            }
        }

        @Override
        public synchronized void start() {
            if (thread == null && !closed) {
                thread = new Thread(this::deliver, "flow of " + queue.name);
                thread.setDaemon(true);
                thread.start();
            }
        }

        private void deliver() {
            try {
                for (BytesXMLMessage message = broker.take(this); message != null; message = broker.take(this)) {
                    listener.onReceive(message);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                broker.detach(this);
            }
        }
    }
}
