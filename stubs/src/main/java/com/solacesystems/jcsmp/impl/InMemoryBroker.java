/*
 * Stand-in for the broker vendor's client package: not the vendor's code. Written from the calls of
 * com.jalverex.messaging; it holds only what that library calls and works against an in-memory broker.
 */
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.FlowEvent;
import com.solacesystems.jcsmp.JCSMPErrorResponseException;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPInterruptedException;
import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.ReplayStartLocation;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.SessionEventHandler;
import com.solacesystems.jcsmp.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.selector.filter.BooleanExpression;
import org.apache.activemq.artemis.selector.filter.FilterException;
import org.apache.activemq.artemis.selector.filter.Filterable;
import org.apache.activemq.artemis.selector.impl.SelectorParser;

/**
 * A broker in this process, one per host name: queues with their messages and logs, topic subscriptions of
 * queues, and the sessions of its clients. Its public methods are those of an administrator and of a sending
 * application.
 */
public final class InMemoryBroker {

    private static final Map<String, InMemoryBroker> BROKERS = new ConcurrentHashMap<>();

    final String host;
    final String routerName;
    /** Replication group of the messages this broker spools. */
    private final String group = String.format("%08x", ThreadLocalRandom.current().nextInt());
    private long spoolSequence;
    private final Map<String, QueueState> queues = new HashMap<>();
    final List<SessionImpl> sessions = new CopyOnWriteArrayList<>();

    private InMemoryBroker(String host) {
        this.host = host;
        this.routerName = "router@" + host;
    }

    /** @return the broker that the host name reaches, created on first use */
    public static InMemoryBroker forHost(String host) {
        return BROKERS.computeIfAbsent(host, InMemoryBroker::new);
    }

    /** @return a session, not yet connected, that reaches the broker its host property names */
    public static JCSMPSession createSession(JCSMPProperties properties, SessionEventHandler handler) {
        return new SessionImpl(properties, handler);
    }

    /** Creates a durable queue unless one of that name exists. */
    public synchronized void createQueue(String name, boolean exclusive) {
        queues.putIfAbsent(name, new QueueState(name, true, exclusive));
    }

    /** Puts a copy of the message on the queue, as a sending application does. */
    public synchronized void send(String queueName, JCSMPGenericXMLMessage message) {
        QueueState queue = queues.get(queueName);
        if (queue == null) {
            throw new IllegalArgumentException("Unknown queue " + queueName);
        }
        spool(queue, message, QueueImpl.userCreateWithInit(queueName, queue.durable, routerName));
    }

    /** Puts a copy of the message on every queue with a subscription that matches the topic. */
    public synchronized void publish(String topic, JCSMPGenericXMLMessage message) {
        for (QueueState queue : queues.values()) {
            if (queue.subscriptions.stream().anyMatch(subscription -> matches(subscription, topic))) {
                spool(queue, message, new Topic(topic));
            }
        }
    }

    /** Ends the sessions of the named client, as a broker does; their handlers are told. */
    public void endSession(String clientName) {
        for (SessionImpl session : sessions) {
            if (clientName.equals(session.properties.getStringProperty(JCSMPProperties.CLIENT_NAME))) {
                session.end("Session ended by the broker");
            }
        }
    }

    private void spool(QueueState queue, JCSMPGenericXMLMessage message, Destination destination) {
        JCSMPGenericXMLMessage stored = message.copy();
        stored.s.destination = destination;
        stored.s.replicationGroupMessageId = new ReplicationGroupMessageIdImpl(group, ++spoolSequence);
        Entry entry = new Entry(spoolSequence, System.currentTimeMillis(), stored);
        queue.log.add(entry);
        queue.pending.add(entry);
        notifyAll();
    }

    /** @return the queue an endpoint names; a non-durable one is created when first bound */
    synchronized QueueState bind(Queue endpoint) throws JCSMPErrorResponseException {
        QueueState queue = queues.get(endpoint.getName());
        if (queue == null && endpoint.isDurable()) {
            throw new JCSMPErrorResponseException(JCSMPErrorResponseException.UNKNOWN_QUEUE_NAME,
                    "Unknown queue " + endpoint.getName());
        }
        if (queue == null) {
            queue = new QueueState(endpoint.getName(), false, true);
            queues.put(queue.name, queue);
        }
        return queue;
    }

    /** Adds or removes a subscription of a queue. */
    synchronized void subscribe(Queue endpoint, String topic, boolean add) throws JCSMPException {
        if (!validSubscription(topic)) {
            throw new JCSMPErrorResponseException(0, "Invalid topic subscription: " + topic);
        }
        QueueState queue = bind(endpoint);
        if (add) {
            queue.subscriptions.add(topic);
        } else {
            queue.subscriptions.remove(topic);
        }
    }

    /** Binds a flow; an exclusive queue's first flow is its active one. */
    void attach(SessionImpl.FlowImpl flow, ReplayStartLocation replay) throws JCSMPException {
        boolean active;
        synchronized (this) {
            if (replay != null) {
                replay(flow.queue, replay);
            }
            flow.queue.flows.add(flow);
            active = flow.queue.flows.size() == 1;
            notifyAll();
        }
        if (flow.queue.exclusive) {
            flow.tell(active ? FlowEvent.FLOW_ACTIVE : FlowEvent.FLOW_INACTIVE);
        }
    }

    /** Unbinds a flow: what it was given and didn't acknowledge goes back, redelivered; the next flow takes over. */
    void detach(SessionImpl.FlowImpl flow) {
        SessionImpl.FlowImpl activated = null;
        synchronized (this) {
            boolean wasActive = flow.queue.flows.indexOf(flow) == 0;
            flow.queue.flows.remove(flow);
            for (Entry entry : flow.queue.pending) {
                if (entry.deliveredTo == flow) {
                    entry.deliveredTo = null;
                    entry.redelivered = true;
                }
            }
            if (flow.queue.exclusive && wasActive && !flow.queue.flows.isEmpty()) {
                activated = flow.queue.flows.get(0);
            }
            notifyAll();
        }
        if (activated != null) {
            activated.tell(FlowEvent.FLOW_ACTIVE);
        }
    }

    /** Replaces the queue's messages with those of its log from the start location on. */
    private void replay(QueueState queue, ReplayStartLocation location) throws JCSMPException {
        List<Entry> replayed = new ArrayList<>();
        for (Entry entry : queue.log) {
            boolean from = location.getAfter() != null
                    ? entry.message.s.replicationGroupMessageId.compare(location.getAfter()) > 0
                    : location.getFromTime() == null || entry.spoolTime >= location.getFromTime();
            if (from) {
                replayed.add(new Entry(entry.sequence, entry.spoolTime, entry.message));
            }
        }
        queue.pending.clear();
        queue.pending.addAll(replayed);
    }

    /** Waits for the next message that the flow may take, or {@code null} once it is closed. */
    synchronized JCSMPGenericXMLMessage take(SessionImpl.FlowImpl flow) throws InterruptedException {
        while (!flow.closed) {
            if (!flow.queue.exclusive || flow.queue.flows.indexOf(flow) == 0) {
                for (Entry entry : flow.queue.pending) {
                    if (entry.deliveredTo == null && selects(flow.selector, entry.message)) {
                        entry.deliveredTo = flow;
                        return deliver(flow.queue, entry);
                    }
                }
            }
            wait();
        }
        return null;
    }

    /**
     * @param timeoutInMillis how long to wait, {@link Long#MAX_VALUE} without limit
     * @return the browser's next message, left on the queue, or {@code null}
     */
    synchronized JCSMPGenericXMLMessage browse(SessionImpl.BrowserImpl browser, long timeoutInMillis)
            throws JCSMPInterruptedException {
        long deadline = timeoutInMillis == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutInMillis;
        while (!browser.closed) {
            for (Entry entry : browser.queue.pending) {
                if (entry.sequence > browser.cursor && selects(browser.selector, entry.message)) {
                    browser.cursor = entry.sequence;
                    return deliver(browser.queue, entry);
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new JCSMPInterruptedException("Interrupted while waiting for a message");
            }
        }
        return null;
    }

    /** Wakes the threads that wait on this broker, such as those of a closed flow or browser. */
    synchronized void wakeUp() {
        notifyAll();
    }

    /** @return the copy handed to a client; acknowledging it removes the message from the queue */
    private JCSMPGenericXMLMessage deliver(QueueState queue, Entry entry) {
        JCSMPGenericXMLMessage delivered = entry.message.copy();
        delivered.s.redelivered = entry.redelivered;
        delivered.s.receiveTimestamp = System.currentTimeMillis();
        delivered.s.acknowledgement = () -> {
            synchronized (this) {
                queue.pending.remove(entry);
                notifyAll();
            }
        };
        return delivered;
    }

    /** @throws JCSMPException when the selector doesn't parse */
    static BooleanExpression parseSelector(String selector) throws JCSMPException {
        try {
            return selector == null || selector.isEmpty() ? null : SelectorParser.parse(selector);
        } catch (FilterException e) {
            throw new JCSMPException("Invalid selector: " + selector, e);
        }
    }

    /** Evaluates a selector over the message's properties; a selector that can't be evaluated selects nothing. */
    private static boolean selects(BooleanExpression selector, JCSMPGenericXMLMessage message) {
        if (selector == null) {
            return true;
        }
        try {
            return selector.matches(new Filterable() {
                @Override
                public <T> T getBodyAs(Class<T> type) {
                    return null;
                }

                @Override
                public Object getProperty(SimpleString name) {
                    SDTMap properties = message.s.properties;
                    return properties == null ? null : properties.get(name.toString());
                }

                @Override
                public Object getLocalConnectionId() {
                    return null;
                }
            });
        } catch (FilterException e) {
            return false;
        }
    }

    /** Levels are split by '/'; '*' ends a level and matches the rest of that level; '>' as the last level matches one or more levels. */
    static boolean matches(String subscription, String topic) {
        String[] wanted = subscription.split("/", -1);
        String[] levels = topic.split("/", -1);
        for (int i = 0; i < wanted.length; i++) {
            if (i == wanted.length - 1 && wanted[i].equals(">")) {
                return levels.length > i;
            }
            if (i >= levels.length) {
                return false;
            }
            boolean match = wanted[i].endsWith("*")
                    ? levels[i].startsWith(wanted[i].substring(0, wanted[i].length() - 1))
                    : wanted[i].equals(levels[i]);
            if (!match) {
                return false;
            }
        }
        return wanted.length == levels.length;
    }

    private static boolean validSubscription(String subscription) {
        if (subscription == null || subscription.isEmpty()) {
            return false;
        }
        String[] levels = subscription.split("/", -1);
        for (int i = 0; i < levels.length; i++) {
            String level = levels[i];
            boolean lastLevelGreaterThan = level.equals(">") && i == levels.length - 1;
            if (level.isEmpty() || (level.contains(">") && !lastLevelGreaterThan) || level.indexOf('*') >= 0
                    && level.indexOf('*') != level.length() - 1) {
                return false;
            }
        }
        return true;
    }

    /** A queue: its messages in spool order, its log of all it received, its subscriptions and flows. */
    static final class QueueState {
        final String name;
        final boolean durable;
        final boolean exclusive;
        final List<Entry> pending = new ArrayList<>();
        final List<Entry> log = new ArrayList<>();
        final Set<String> subscriptions = new LinkedHashSet<>();
        final List<SessionImpl.FlowImpl> flows = new ArrayList<>();

        QueueState(String name, boolean durable, boolean exclusive) {
            this.name = name;
            this.durable = durable;
            this.exclusive = exclusive;
        }
    }

    /** A spooled message on a queue. */
    static final class Entry {
        final long sequence;
        final long spoolTime;
        final JCSMPGenericXMLMessage message;
        SessionImpl.FlowImpl deliveredTo;
        boolean redelivered;

        Entry(long sequence, long spoolTime, JCSMPGenericXMLMessage message) {
            this.sequence = sequence;
            this.spoolTime = spoolTime;
            this.message = message;
        }
    }
}
