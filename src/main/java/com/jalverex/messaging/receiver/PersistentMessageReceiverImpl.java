/*
 * Consumes a queue through a broker flow and hands each message to the application's handler.
 * Acknowledgement happens automatically or is left to ack, depending on the configured strategy.
 * The constructor reads the acknowledgement strategy and the state change listener from the
 * configuration once. start moves the stamp of stateHolder through starting to started and runs
 * onStart, which registers session listeners, may provision the queue, creates the flow and adds
 * the topic subscriptions. Delivery begins only after both start and receiveAsync have run, in
 * either order. terminate, a failed start and a service or session interruption all end in
 * onTerminate, which unregisters the listeners and closes the flow.
 */
package com.jalverex.messaging.receiver;

import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.config.MissingResourcesCreationConfiguration.MissingResourcesCreationStrategy;
import com.jalverex.messaging.config.ReceiverActivationPassivationConfiguration.ReceiverStateChangeListener;
import com.jalverex.messaging.config.ReceiverActivationPassivationConfiguration.ReceiverStateChangeListener.ReceiverState;
import com.jalverex.messaging.config.SolaceProperties.ReceiverProperties;
import com.jalverex.messaging.resources.Queue;
import com.jalverex.messaging.resources.ReceiverInfo;
import com.jalverex.messaging.resources.TopicSubscription;
import com.jalverex.messaging.util.CompletionListener;
import com.jalverex.messaging.util.LifecycleControl;
import com.jalverex.messaging.util.ManageableReceiver;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.async.ExtendedCompletableFuture;
import com.jalverex.messaging.util.internal.ClientSession;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.MessageReceiptFailureNotificationDispatcher;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.jalverex.messaging.util.internal.TerminationEventImpl;
import com.jalverex.messaging.util.internal.TerminationNotificationDispatcher;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.jcsmp.ConsumerFlowProperties;
import com.solacesystems.jcsmp.FlowEvent;
import com.solacesystems.jcsmp.FlowEventArgs;
import com.solacesystems.jcsmp.FlowReceiver;
import com.solacesystems.jcsmp.JCSMPErrorResponseException;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.ReplayStartLocation;
import com.solacesystems.jcsmp.Topic;
import com.solacesystems.jcsmp.impl.ReplicationGroupMessageIdImpl;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicStampedReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * Implementation of a persistent message receiver: a flow on a queue that hands each message to the
 * {@link MessageReceiver.MessageHandler} as an {@link InboundMessage}.
 * <p>
 * Its life cycle is that of {@link MessageQueueBrowserImpl}, with its states: once terminated, it can't be
 * restarted. It terminates itself when its service disconnects or the broker ends the session.
 */
@Internal
@ProviderType
public class PersistentMessageReceiverImpl implements PersistentMessageReceiver {

    private static final Log logger = LogFactory.getLog(PersistentMessageReceiverImpl.class);

    /**
     * Holds the receiver state as stamp, one of the STATE_* constants of {@link MessageQueueBrowserImpl}.
     */
    final AtomicStampedReference<CompletableFuture> stateHolder = new AtomicStampedReference<>(null,
            MessageQueueBrowserImpl.STATE_NOT_STARTED);

    /**
     * Shared by every instance, so each receiver in the process gets a distinct id. Because
     * incrementAndGet runs before first use, the first id is 1.
     */
    private final static AtomicLong instanceIdGenerator = new AtomicLong(0);
    private final long id;
    private final String instanceName;
    private final PersistentReceiverInfoImpl receiverInfo;
    private final MessagingServiceInternalView serviceInternalView;
    private final MessageQueueBrowserImpl.SolaceQueueHolder queue;
    private final TypedProperties receiverConfiguration;
    private final List<TopicSubscription> subscriptions;
    /**
     * True only when the ack strategy property is exactly AUTO_ACK. For example, CLIENT_ACK or a
     * missing value both give false, which leaves acknowledgement to ack.
     */
    private final boolean autoAck;
    /**
     * createFlowConfiguration treats a null value here as having no listener and then does not
     * request active flow indication.
     */
    private final ReceiverStateChangeListener receiverStateChangeListener;
    private final TerminationNotificationDispatcher terminationNotificationDispatcher;
    private final MessageReceiptFailureNotificationDispatcher messageReceiptFailureNotificationDispatcher;
    /**
     * This and closedSessionListener both route to terminateOnUnsolicitedInterruption. They are
     * kept as fields so that onTerminate can remove the same instances it registered in onStart.
     */
    private final MessagingService.ServiceInterruptionListener serviceInterruptionListener;
    private final ClientSession.ClientSessionStateListener closedSessionListener;
    /**
     * Created once and passed to the flow in onStart. It runs the handler, acknowledges on success
     * under AUTO_ACK, and sends handler failures to the receive failure dispatcher.
     */
    private final InboundMessage.SolaceMessageListener messageListener;

    /**
     * Volatile because receiveAsync writes it on an application thread, while onStart and the
     * message listener read it on other threads.
     */
    private volatile MessageReceiver.MessageHandler messageHandler;
    /**
     * Starts as PASSIVE. Only onFlowEvent changes it, and only when the broker reports a different
     * state.
     */
    private volatile ReceiverState receiverState = ReceiverState.PASSIVE;

    /**
     * Solace flow, created at {@link #onStart()}.
     */
    private volatile FlowReceiver solaceFlow = null;

    /**
     * @param serviceInternalView   the service whose session the receiver uses
     * @param receiverConfiguration the composed and validated configuration
     * @param subscriptions         topic subscriptions added to the queue on start
     * @param queue                 the queue to consume from
     */
    public PersistentMessageReceiverImpl(MessagingServiceInternalView serviceInternalView,
            TypedProperties receiverConfiguration, List<TopicSubscription> subscriptions, Queue queue) {
        this.id = instanceIdGenerator.incrementAndGet();
        this.instanceName = "PersistentMessageReceiver@" + id;
        this.receiverInfo = new PersistentReceiverInfoImpl();

        this.serviceInternalView = serviceInternalView;
        // The queue is resolved against the session once, so every later subscription, flow and
        // info call uses the same holder.
        this.queue = MessageQueueBrowserImpl.SolaceQueueHolder.create(queue, serviceInternalView.getClientSession());
        this.receiverConfiguration = receiverConfiguration;
        this.subscriptions = subscriptions;
        this.autoAck = "AUTO_ACK".equals(
                receiverConfiguration.getProperty(ReceiverProperties.PERSISTENT_MESSAGE_ACK_STRATEGY));
        this.receiverStateChangeListener = (ReceiverStateChangeListener) receiverConfiguration
                .getObjectProperty(ReceiverProperties.PERSISTENT_STATE_CHANGE_LISTENER);

        this.terminationNotificationDispatcher = new TerminationNotificationDispatcher();
        this.messageReceiptFailureNotificationDispatcher = new MessageReceiptFailureNotificationDispatcher(
                this.receiverInfo);

        serviceInterruptionListener = this::terminateOnUnsolicitedInterruption;
        closedSessionListener = this::terminateOnUnsolicitedInterruption;

        // The instance name is given to the listener so that it is tied to this receiver.
        messageListener = new InboundMessage.SolaceMessageListener(instanceName) {
            @Override
            public void onReceive(InboundMessage inboundMessage) {
                // A handler failure is told to the receive failure listener, and the message is not
                // acknowledged, so it comes again once this flow closes.
                try {
                    messageHandler.onMessage(inboundMessage);
                    if (autoAck) {
                        ((MessageReceiver.InboundMessageImpl) inboundMessage).doAck();
                    }
                } catch (RuntimeException e) {
                    // Wrapping the runtime failure sends it down the same onException path that
                    // the session uses for flow errors.
                    onException(PubSubPlusClientException.of(e));
                }
            }

            @Override
            public void onException(PubSubPlusClientException e) {
                messageReceiptFailureNotificationDispatcher.onFailedReceive(new MessageReceiver.FailedReceiveEvent(e));
            }
        };
    }

    @Override
    public boolean isRunning() {
        // Only STATE_STARTED counts as running. A receiver that is still starting or is
        // terminating gives false.
        return MessageQueueBrowserImpl.STATE_STARTED == stateHolder.getStamp();
    }

    @Override
    public boolean isTerminated() {
        return MessageQueueBrowserImpl.STATE_TERMINATED == stateHolder.getStamp();
    }

    @Override
    public boolean isTerminating() {
        return MessageQueueBrowserImpl.STATE_TERMINATING == stateHolder.getStamp();
    }

    @Override
    public void setTerminationNotificationListener(LifecycleControl.TerminationNotificationListener listener) {
        terminationNotificationDispatcher.setTerminationNotificationListener(listener);
    }

    @Override
    public void setReceiveFailureListener(MessageReceiver.ReceiveFailureListener receiveFailureListener) {
        messageReceiptFailureNotificationDispatcher.setReceiveFailureListener(receiveFailureListener);
    }

    /**
     * Binds the flow; a failure terminates the receiver and is thrown.
     */
    @Override
    public synchronized PersistentMessageReceiver start() throws PubSubPlusClientException, IllegalStateException {
        int state = stateHolder.getStamp();
        // A stamp at or above STATE_TERMINATING ends start with an exception, before any listener
        // or flow is set up.
        if (state >= MessageQueueBrowserImpl.STATE_TERMINATING) {
            throw new IllegalStateException("Message receiver is already terminated");
        }
        // Starting an already started receiver again returns at once, without binding a second
        // flow.
        if (state == MessageQueueBrowserImpl.STATE_STARTED) {
            return this;
        }
        // This is checked before the stamp changes, so a refused start leaves the receiver
        // unchanged and it can be started again once the service connects.
        if (!serviceInternalView.isConnected()) {
            throw new IllegalStateException("Message receiver can't be started when service is not connected");
        }
        // The stamp becomes STARTING before onStart runs. isRunning therefore stays false, and ack
        // is refused, while the flow is being bound and subscriptions are added.
        stateHolder.set(null, MessageQueueBrowserImpl.STATE_STARTING);
        try {
            onStart();
            stateHolder.set(null, MessageQueueBrowserImpl.STATE_STARTED);
        } catch (RuntimeException e) {
            if (logger.isErrorEnabled()) {
                logger.error(instanceName + " failed to start and is terminating", e);
            }
            // A failed start is final. The stamp becomes TERMINATED, and onTerminate unregisters
            // the listeners and closes any flow that onStart created before it failed, for example
            // when a subscription could not be added.
            stateHolder.set(null, MessageQueueBrowserImpl.STATE_TERMINATED);
            onTerminate();
            throw PubSubPlusClientException.of(e);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <PersistentMessageReceiver> CompletableFuture<PersistentMessageReceiver> startAsync()
            throws PubSubPlusClientException, IllegalStateException {
        // Runs the blocking start on the default async executor of CompletableFuture. A failure
        // completes the returned future exceptionally instead of being thrown to this caller.
        return CompletableFuture.supplyAsync(() -> (PersistentMessageReceiver) start());
    }

    @Override
    public <PersistentMessageReceiver> void startAsync(CompletionListener<PersistentMessageReceiver> startListener)
            throws PubSubPlusClientException, IllegalStateException {
        Validation.nullIllegal(startListener, "Start listener can't be null");
        // Builds on startAsync, so the listener form has the same threading and the same failure
        // handling.
        ExtendedCompletableFuture.notifyOnCompletion(this.<PersistentMessageReceiver>startAsync(), startListener);
    }

    /**
     * Closes the flow at once: messages delivered and not acknowledged go back to the queue. The grace period is
     * only validated.
     */
    @Override
    public synchronized void terminate(long gracePeriod) throws PubSubPlusClientException, IllegalStateException {
        // A negative grace period is rejected before any state change. Any other value has no
        // effect on how termination proceeds.
        Validation.smallerThanNumbersIllegal(0L, gracePeriod, "Grace period < 0");
        // A receiver that is already terminated is left as it is, so repeated calls do nothing.
        if (!isTerminated()) {
            stateHolder.set(null, MessageQueueBrowserImpl.STATE_TERMINATING);
            try {
                onTerminate();
            } finally {
                // In a finally block, so the receiver ends up TERMINATED even when closing the
                // flow throws. That exception still reaches the caller.
                stateHolder.set(null, MessageQueueBrowserImpl.STATE_TERMINATED);
            }
        }
    }

    @Override
    public CompletableFuture<Void> terminateAsync(long gracePeriod) throws PubSubPlusClientException,
            IllegalStateException {
        // Runs the synchronized terminate on the default async executor. Validation or close
        // failures complete the future exceptionally.
        return CompletableFuture.runAsync(() -> terminate(gracePeriod));
    }

    @Override
    public void terminateAsync(CompletionListener<Void> terminationListener, long gracePeriod)
            throws PubSubPlusClientException, IllegalStateException {
        Validation.nullIllegal(terminationListener, "Termination listener can't be null");
        ExtendedCompletableFuture.notifyOnCompletion(terminateAsync(gracePeriod), terminationListener);
    }

    @Override
    public void receiveAsync(MessageReceiver.MessageHandler handler) {
        Validation.nullIllegal(handler, "Message handler can't be null");
        // The handler is stored before the flow is checked. If start comes later, onStart sees the
        // handler and starts the flow itself. If the flow already exists, it is started here
        // instead. The field is read once into a local variable.
        messageHandler = handler;
        FlowReceiver flow = solaceFlow;
        if (flow != null) {
            flow.start();
        }
    }

    @Override
    public void ack(InboundMessage message) throws PubSubPlusClientException {
        // Acks are refused unless the stamp is STARTED, which includes refusing them while
        // starting and after termination.
        if (!isRunning()) {
            throw new IllegalStateException("Message receiver is not started");
        }
        ((MessageReceiver.InboundMessageImpl) message).doAck();
    }

    @Override
    public void addSubscriptionAsync(TopicSubscription topicSubscription,
            AsyncReceiverSubscriptions.SubscriptionChangeListener changeListener) throws PubSubPlusClientException {
        // Works directly on the session and queue without checking the receiver state. The adapter
        // passes the outcome to changeListener.
        serviceInternalView.getClientSession().addSubscription(queue.getSolaceQueue(),
                new Topic(topicSubscription.getName()), new AddSubscriptionListenerAdapter(changeListener,
                        topicSubscription));
    }

    @Override
    public void removeSubscriptionAsync(TopicSubscription topicSubscription,
            AsyncReceiverSubscriptions.SubscriptionChangeListener changeListener) throws PubSubPlusClientException {
        // Like addSubscriptionAsync, this works on the queue whether or not the receiver is
        // running.
        serviceInternalView.getClientSession().removeSubscription(queue.getSolaceQueue(),
                new Topic(topicSubscription.getName()), new RemoveSubscriptionListenerAdapter(changeListener,
                        topicSubscription));
    }

    @Override
    public ReceiverInfo receiverInfo() {
        // Returns the same instance every time. Its getters read this receiver's fields when
        // called.
        return receiverInfo;
    }

    /**
     * Registers the service listeners, creates a missing queue under CREATE_ON_START, binds the flow and adds the
     * subscriptions to the queue; the flow delivers once there is a message handler.
     */
    @Internal
    void onStart() throws PubSubPlusClientException {
        ClientSession session = serviceInternalView.getClientSession();
        // The listeners are registered before anything that can fail, so a failed start leaves
        // listeners that onTerminate then removes.
        session.addServiceInterruptionListener(serviceInterruptionListener);
        session.addClientSessionStateListener(closedSessionListener);
        try {
            // Provisioning happens only when the stored strategy name is exactly CREATE_ON_START
            // and the queue is durable. A non-durable queue is never provisioned here.
            if (MissingResourcesCreationStrategy.CREATE_ON_START.name().equals(receiverConfiguration
                    .getProperty(ReceiverProperties.PERSISTENT_MISSING_RESOURCE_CREATION_STRATEGY))
                    && queue.isDurable()) {
                session.provision(queue.getSolaceQueue(), queue.isExclusivelyAccessible());
            }
            // messageListener receives the messages and errors, and onFlowEvent receives the
            // broker's active and inactive notifications. The explicit start() calls below and in
            // receiveAsync are what begin delivery.
            solaceFlow = session.createFlow(messageListener, createFlowConfiguration(), this::onFlowEvent);
        } catch (JCSMPErrorResponseException e) {
            // subcode reported for a missing resource
            if (20 == e.getSubcodeEx()) {
                // Raised as its own exception type, so callers can tell a missing queue apart from
                // other failures to create the flow.
                throw new PubSubPlusClientException.MissingResourceException(e.getMessage(), e);
            }
            throw new PubSubPlusClientException("Solace flow could not be created", e);
        } catch (JCSMPException e) {
            throw new PubSubPlusClientException("Solace flow could not be created", e);
        }
        // Subscriptions are added one at a time, each waiting for its confirmation. The first
        // failure stops the loop, and later subscriptions are not attempted.
        for (TopicSubscription subscription : subscriptions) {
            CompletableFuture<Void> added = new CompletableFuture<>();
            session.addSubscription(queue.getSolaceQueue(), new Topic(subscription.getName()),
                    new AddSubscriptionListenerAdapter((topicSubscription, operation, exception) -> {
                        if (exception == null) {
                            added.complete(null);
                        } else {
                            added.completeExceptionally(exception);
                        }
                    }, subscription));
            try {
                // Blocks the caller of start, which holds the receiver's lock, until the session
                // confirms or rejects this subscription.
                added.get();
            } catch (ExecutionException e) {
                // Unwraps the cause, so the caller sees the session's own error rather than an
                // ExecutionException.
                throw PubSubPlusClientException.of(e.getCause());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the interrupted get() cleared, then reports the
                // interruption as a client exception.
                Thread.currentThread().interrupt();
                throw new PubSubPlusClientException.RequestInterruptedException("Adding subscriptions was interrupted", e);
            }
        }
        // The flow is started only after every subscription is in place, and only if receiveAsync
        // has already set a handler. Otherwise receiveAsync starts it later.
        if (messageHandler != null) {
            solaceFlow.start();
        }
    }

    /**
     * Tells the state change listener when the broker makes the flow active or inactive on its exclusive queue.
     */
    private void onFlowEvent(Object source, FlowEventArgs event) {
        // Any event other than FLOW_ACTIVE or FLOW_INACTIVE maps to null and is ignored.
        ReceiverState newState = event.getEvent() == FlowEvent.FLOW_ACTIVE ? ReceiverState.ACTIVE
                : event.getEvent() == FlowEvent.FLOW_INACTIVE ? ReceiverState.PASSIVE : null;
        ReceiverState oldState = receiverState;
        // Repeats are dropped. For example, FLOW_INACTIVE while the state is already PASSIVE tells
        // the listener nothing, while a later FLOW_ACTIVE reports PASSIVE to ACTIVE.
        if (newState == null || newState == oldState) {
            return;
        }
        // The new state is recorded before the listener is called, so an exception from the
        // listener does not undo the change.
        receiverState = newState;
        try {
            receiverStateChangeListener.onStateChange(oldState, newState, System.currentTimeMillis());
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn("Application code throw an unhandled exception by processing receiver state change", e);
            }
        }
    }

    /**
     * Unregisters the service listeners and closes the flow.
     */
    void onTerminate() {
        // Once these listeners are removed, a later service interruption no longer reaches this
        // receiver.
        serviceInternalView.getClientSession().removeServiceInterruptionListener(serviceInterruptionListener);
        serviceInternalView.getClientSession().removeClientSessionStateListener(closedSessionListener);
        FlowReceiver flow = solaceFlow;
        // The flow is null when termination comes before onStart has created it, for example when
        // terminate is called on a receiver that was never started.
        if (flow != null) {
            flow.close();
        }
        if (logger.isDebugEnabled()) {
            logger.debug(instanceName + " is terminated");
        }
    }

    /**
     * Used when the service disconnects or is interrupted: the receiver is terminated and its termination
     * listener told.
     */
    void terminateOnUnsolicitedInterruption(MessagingService.ServiceEvent event) {
        if (logger.isWarnEnabled()) {
            logger.warn(instanceName + " is shutting down: " + event.getMessage());
        }
        // Goes straight to TERMINATED without passing through TERMINATING. It notifies the
        // termination listener with the event's timestamp, message and cause before the flow is
        // closed.
        stateHolder.set(null, MessageQueueBrowserImpl.STATE_TERMINATED);
        terminationNotificationDispatcher
                .onTermination(new TerminationEventImpl(event.getTimestamp(), event.getMessage(), event.getCause()));
        onTerminate();
    }

    @Internal
    private ConsumerFlowProperties createFlowConfiguration() throws JCSMPException {
        ConsumerFlowProperties flowProperties = new ConsumerFlowProperties();
        // The endpoint is always the queue this receiver was built for.
        flowProperties.setEndpoint(queue.getSolaceQueue());
        String selector = receiverConfiguration.getProperty(ReceiverProperties.PERSISTENT_MESSAGE_SELECTOR_QUERY);
        if (selector != null && !selector.isEmpty()) {
            flowProperties.setSelector(selector);
        }
        // Active flow indication is requested only when there is a listener to tell.
        flowProperties.setActiveFlowIndication(receiverStateChangeListener != null);
        // The strategy was validated when the receiver was built.
        String replay = receiverConfiguration.getProperty(ReceiverProperties.PERSISTENT_REPLAY_STRATEGY);
        // A missing replay strategy property leaves the flow without a replay start location.
        if ("REPLAY_ALL".equals(replay)) {
            flowProperties.setReplayStartLocation(ReplayStartLocation.beginning());
        } else if ("REPLAY_TIME_BASED".equals(replay)) {
            // The ZonedDateTime is converted through its instant, so its zone doesn't change the
            // result: the same instant written in two zones gives the same millisecond value.
            flowProperties.setReplayStartLocation(ReplayStartLocation.from(((ZonedDateTime) receiverConfiguration
                    .getObjectProperty(ReceiverProperties.PERSISTENT_REPLAY_TIME_BASED_START_TIME)).toInstant()
                    .toEpochMilli()));
        } else if ("REPLAY_REPLICATION_GROUP_MESSAGE_ID_BASED".equals(replay)) {
            // The id is parsed from its string form at this point, so a malformed id makes flow
            // creation, and therefore start, fail.
            flowProperties.setReplayStartLocation(ReplayStartLocation.after(ReplicationGroupMessageIdImpl
                    .createReplicationGroupMessageId(receiverConfiguration
                            .getProperty(ReceiverProperties.PERSISTENT_REPLAY_REPLICATION_GROUP_MESSAGE_ID))));
        }
        return flowProperties;
    }

    /**
     * Receiver information of this receiver.
     */
    @Internal
    @ProviderType
    private class PersistentReceiverInfoImpl implements ManageableReceiver.PersistentReceiverInfo,
            ManageableReceiver.PersistentReceiverInfo.ResourceInfo {

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getInstanceName() {
            return instanceName;
        }

        @Override
        public ManageableReceiver.PersistentReceiverInfo.ResourceInfo getResourceInfo() {
            // The info object also serves as its own resource info, so one object answers both the
            // identity and the queue questions.
            return this;
        }

        @Override
        public boolean isDurable() {
            // Delegates to the queue holder on each call instead of caching the value.
            return queue.isDurable();
        }

        @Override
        public String getName() {
            return queue.getSolaceQueue().getName();
        }
    }
}
