/*
 * Wraps a Solace JCSMP queue browser flow behind the MessageQueueBrowser API, so callers can read
 * the messages on a queue and remove them one at a time. The lifecycle is a lock-free state
 * machine: stateHolder pairs a STATE_* stamp with the pending start or termination future, and
 * startAsync and terminateAsync loop on compareAndSet until they win a transition or find a
 * settled state. Starting registers the service listeners and creates the browser flow through
 * onStart and createSolaceBrowser. Every termination path funnels into onTerminate, which
 * unregisters those listeners and closes the flow through postTerminationTask; this covers a
 * requested termination, a service interruption, a closed session and a flow going down. The
 * receive methods need the started or terminating state and a created flow, and they convert JCSMP
 * messages and exceptions to this API's types.
 */
package com.jalverex.messaging.receiver;

import com.jalverex.messaging.MessagingService;
import com.jalverex.messaging.PubSubPlusClientException;
import com.jalverex.messaging.resources.Queue;
import com.jalverex.messaging.resources.ReceiverInfo;
import com.jalverex.messaging.util.CompletionListener;
import com.jalverex.messaging.util.LifecycleControl;
import com.jalverex.messaging.util.ManageableReceiver;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.async.ExtendedCompletableFuture;
import com.jalverex.messaging.util.internal.ClientSession;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.MessageReceiptFailureNotificationDispatcher;
import com.jalverex.messaging.util.internal.MessagingServiceInternalView;
import com.jalverex.messaging.util.internal.ServiceEventImpl;
import com.jalverex.messaging.util.internal.Task;
import com.jalverex.messaging.util.internal.TerminationEventImpl;
import com.jalverex.messaging.util.internal.TerminationNotificationDispatcher;
import com.jalverex.messaging.util.internal.Validation;
import com.solacesystems.common.util.DestinationUtil;
import com.solacesystems.jcsmp.Browser;
import com.solacesystems.jcsmp.BrowserProperties;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.FlowEvent;
import com.solacesystems.jcsmp.FlowEventArgs;
import com.solacesystems.jcsmp.FlowEventHandler;
import com.solacesystems.jcsmp.JCSMPErrorResponseException;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPInterruptedException;
import com.solacesystems.jcsmp.impl.QueueImpl;

import java.time.Instant;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicStampedReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * Implementation of a message queue browser.
 * <p>
 * The life cycle of a message queue browser begins when the browser is {@link #start() started} and
 * it completes when it is {@link #terminate(long) terminated}. At this point the browser can't be
 * restarted.
 * <p>
 * The life cycle of a message queue browser has the following transitions
 *
 * <pre>
 *  [not started]--start-->[started]--terminate-->[terminated]
 *       |
 * [cancelled start]
 * </pre>
 *
 * States are defined by the STATE_* constants and their modifications are done by
 * {@link #stateHolder} that identifies the current state.
 */
@Internal
@ProviderType
public class MessageQueueBrowserImpl implements MessageQueueBrowser {

    private static final Log logger = LogFactory.getLog(MessageQueueBrowserImpl.class);

    /**
     * Receiver has been neither started nor terminated
     */
    final static int STATE_NOT_STARTED = 0;
    /**
     * Receiver has been started asynchronously but not completed this operation.
     */
    final static int STATE_STARTING = 1;
    /**
     * Receiver has been successfully started.
     */
    final static int STATE_STARTED = 2;
    /**
     * Receiver has been terminated gracefully and is currently releasing the resources it was
     * using.
     */
    final static int STATE_TERMINATING = 3;
    /**
     * Receiver has been terminated.
     */
    final static int STATE_TERMINATED = 4;
    /**
     * Holds the receiver state as stamp, together with the future of the pending start or
     * termination process if there is one, or {@code null} otherwise. The receiver state is one of
     * {@link #STATE_NOT_STARTED}, {@link #STATE_STARTING}, {@link #STATE_STARTED},
     * {@link #STATE_TERMINATING} or {@link #STATE_TERMINATED}.
     */
    final AtomicStampedReference<CompletableFuture> stateHolder = new AtomicStampedReference<>(null,
            STATE_NOT_STARTED);

    /**
     * Shared by all instances so each browser gets a distinct id; the first instance created in a
     * JVM gets 1.
     */
    private final static AtomicLong instanceIdGenerator = new AtomicLong(0);
    private final long id;
    /**
     * Built from the id, e.g. id 3 gives "MessageQueueBrowser@3"; it prefixes the log lines and is
     * reported through receiverInfo.
     */
    private final String instanceName;
    /**
     * Inner-class instance that reads id, instanceName and queue from this browser, so it always
     * reflects this browser's values.
     */
    private final QueueBrowserInfo receiverInfo;
    private final MessagingServiceInternalView serviceInternalView;
    /**
     * Resolved once in the constructor and reused both for the flow endpoint and for the resource
     * info.
     */
    private final SolaceQueueHolder queue;
    private final TypedProperties browserConfiguration;
    /**
     * Computed once from the configuration; every flow created in createSolaceBrowser uses this
     * same object.
     */
    private final BrowserProperties browserProperties;
    private final TerminationNotificationDispatcher terminationNotificationDispatcher;
    /**
     * Constructed with receiverInfo and holds the receive-failure listener set through
     * setReceiveFailureListener.
     */
    private final MessageReceiptFailureNotificationDispatcher messageReceiptFailureNotificationDispatcher;
    /**
     * The three listeners below are added in onStart and removed in onTerminate, so the same
     * instances must be kept in fields for the removal to match.
     */
    private final MessagingService.ServiceInterruptionListener serviceInterruptionListener;
    private final ClientSession.ClientSessionStateListener closedSessionListener;
    private final MessagingService.ReconnectionAttemptListener reconnectionAttemptListener;

    /**
     * Solace browser flow, created at {@link #onStart()}.
     */
    private volatile Browser solaceBrowser = null;

    /**
     * The queue must be resolved against the service's client session before the flow
     * configuration is built, because the configuration takes its endpoint from the resolved
     * queue.
     */
    public MessageQueueBrowserImpl(MessagingServiceInternalView serviceInternalView,
            TypedProperties queueBrowserConfiguration, Queue queue) {
        this.id = instanceIdGenerator.incrementAndGet();
        this.instanceName = "MessageQueueBrowser@" + id;
        this.receiverInfo = new QueueBrowserInfo();

        this.serviceInternalView = serviceInternalView;
        this.queue = SolaceQueueHolder.create(queue, serviceInternalView.getClientSession());
        this.browserConfiguration = queueBrowserConfiguration;
        // Must run after this.queue is assigned, since createFlowConfiguration reads the endpoint
        // from it.
        this.browserProperties = createFlowConfiguration(queueBrowserConfiguration, this.queue);

        this.terminationNotificationDispatcher = new TerminationNotificationDispatcher();
        this.messageReceiptFailureNotificationDispatcher = new MessageReceiptFailureNotificationDispatcher(
                this.receiverInfo);

        // The state is forced to TERMINATED first, so isRunning turns false and the receive calls
        // fail before the application's termination listener is notified; resources are released
        // last.
        serviceInterruptionListener = e -> {
            if (logger.isWarnEnabled()) {
                logger.warn(instanceName + " is shutting down due to service interruption");
            }

            stateHolder.set(null, STATE_TERMINATED);
            terminationNotificationDispatcher
                    .onTermination(new TerminationEventImpl(e.getTimestamp(), e.getMessage(), e.getCause()));

            // Unregisters the listeners and closes the flow without waiting; it sets TERMINATED
            // again, which leaves the state unchanged.
            terminateOnUnsolicitedInterruption();
        };

        // Same sequence as the interruption listener, triggered by the client session listener;
        // the event's timestamp, message and cause are carried into the termination event.
        closedSessionListener = event -> {
            if (logger.isWarnEnabled()) {
                logger.warn("Shutting down receiver due to service closure");
            }

            stateHolder.set(null, STATE_TERMINATED);
            terminationNotificationDispatcher
                    .onTermination(new TerminationEventImpl(event.getTimestamp(), event.getMessage(), event.getCause()));

            terminateOnUnsolicitedInterruption();
        };

        // Only logs; the flow event handler also calls it directly on FLOW_RECONNECTING.
        reconnectionAttemptListener = e -> {
            if (logger.isDebugEnabled()) {
                logger.debug(instanceName + " is reconnecting.");
            }
        };
    }

    @Override
    public boolean isRunning() {
        // Reads only the stamp, so the answer is a point-in-time view that a concurrent transition
        // can change right after it returns.
        return STATE_STARTED == stateHolder.getStamp();
    }

    @Override
    public boolean isTerminated() {
        return STATE_TERMINATED == stateHolder.getStamp();
    }

    @Override
    public boolean isTerminating() {
        return STATE_TERMINATING == stateHolder.getStamp();
    }

    @Override
    public void setTerminationNotificationListener(LifecycleControl.TerminationNotificationListener listener) {
        terminationNotificationDispatcher.setTerminationNotificationListener(listener);
    }

    @Override
    public void setReceiveFailureListener(MessageReceiver.ReceiveFailureListener receiveFailureListener) {
        messageReceiptFailureNotificationDispatcher.setReceiveFailureListener(receiveFailureListener);
    }

    @Override
    public MessageQueueBrowser start() throws PubSubPlusClientException, IllegalStateException {
        try {
            // Blocks until the future from startAsync completes, then unwraps ExecutionException
            // so callers see the original PubSubPlusClientException or IllegalStateException; any
            // other cause is wrapped.
            startAsync().get();
        }
        catch (ExecutionException e) {
            Throwable t = e.getCause();

            if (t != null) {
                if (t instanceof PubSubPlusClientException) {
                    throw (PubSubPlusClientException) t;
                }
                else if (t instanceof IllegalStateException) {
                    throw (IllegalStateException) t;
                }
                else {
                    throw new PubSubPlusClientException(t);
                }
            }

            if (logger.isErrorEnabled()) {
                logger.error(instanceName + " failed to start", e);
            }
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared before converting to the API's
            // interruption exception.
            Thread.currentThread().interrupt();
            throw new PubSubPlusClientException.RequestInterruptedException("Message browser start was canceled", e);
        }
        catch (CancellationException e) {
            // Reached when the start future was cancelled, for instance by terminateAsync while
            // the state was STATE_STARTING.
            throw new PubSubPlusClientException.RequestInterruptedException("Message browser start was canceled", e);
        }

        return this;
    }

    @Override
    public <MessageQueueBrowser> CompletableFuture<MessageQueueBrowser> startAsync()
            throws PubSubPlusClientException, IllegalStateException {
        // These early checks throw straight to the caller; inside the loop the same conditions
        // become failed futures, because the state or the connection can change between
        // iterations.
        int state = stateHolder.getStamp();

        if (STATE_TERMINATING == state || STATE_TERMINATED == state) {
            throw new IllegalStateException("Message browser is already terminated");
        }

        if (!serviceInternalView.isConnected()) {
            throw new IllegalStateException("Message browser can't be started when service is not connected");
        }

        // Retry loop: losing the compareAndSet from STATE_NOT_STARTED breaks out of the switch and
        // rereads the state, so concurrent starters end up sharing one future.
        do {
            if (!serviceInternalView.isConnected()) {
                return ExtendedCompletableFuture.failedFuture(
                        new IllegalStateException("Message receiver can't be started when service is not connected"));
            }

            // AtomicStampedReference.get returns the reference and writes the stamp into element
            // 0, giving a consistent future-and-state pair.
            int[] currentStateHolder = new int[1];

            CompletableFuture<MessageQueueBrowser> currentFuture = stateHolder.get(currentStateHolder);
            int currentState = currentStateHolder[0];

            switch (currentState) {
            case STATE_NOT_STARTED:
                ExtendedCompletableFuture<MessageQueueBrowser> starting = new ExtendedCompletableFuture<>();

                // Only one thread can win this transition; a loser rereads the state and, seeing
                // STARTING or STARTED, returns the winner's future.
                boolean stateChanged = stateHolder.compareAndSet(null, starting, STATE_NOT_STARTED, STATE_STARTING);
                if (stateChanged) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(instanceName + " is being started");
                    }

                    try {
                        // Keeps the same future as reference; this fails only if another thread
                        // changed the stamp after the previous step, for example terminateAsync or
                        // terminateNow setting TERMINATED.
                        stateChanged = stateHolder.compareAndSet(starting, starting, STATE_STARTING, STATE_STARTED);
                        if (!stateChanged) {
                            // Another thread changed the state meanwhile; if it was terminated,
                            // this start is treated as a cancellation
                            int newCurrentState = stateHolder.getStamp();
                            // TERMINATING is 3 and TERMINATED is 4, and they are the only states
                            // at or above 3, so this test catches both.
                            if (newCurrentState >= STATE_TERMINATING) {
                                onTerminate(null, null);
                                starting.completeExceptionally(
                                        new CancellationException("Starting of message receiver was interrupted"));

                                return starting;
                            }
                        }
                        else {
                            // Nominal case: all as expected
                            onStart();
                        }

                        // Reached after onStart and also when the second compareAndSet lost to a
                        // state below TERMINATING; the future completes with this browser as its
                        // value.
                        starting.complete((MessageQueueBrowser) this);

                        if (logger.isDebugEnabled()) {
                            logger.debug(instanceName + " is started");
                        }
                    }
                    catch (Exception e) {

                        e.printStackTrace();
                        // Any failure completes the start exceptionally and terminates what was started
                        stateHolder.set(null, STATE_TERMINATED);
                        // Unregisters any listeners onStart added before it failed, and the
                        // post-termination step is not run here.
                        onTerminate(null, null);
                        // PubSubPlusClientException.of converts the failure so that start() can
                        // rethrow it after unwrapping the ExecutionException.
                        starting.completeExceptionally(PubSubPlusClientException.of(e));

                        if (logger.isErrorEnabled()) {
                            logger.error(instanceName + " failed to start and is terminating", e);
                        }
                    }

                    // The returned future runs this callback if it is cancelled, forcing
                    // TERMINATED and unregistering the listeners; terminateAsync relies on this
                    // when it cancels a pending start.
                    return ExtendedCompletableFuture.onCancellation(starting, (service, throwable) -> {
                        stateHolder.set(null, STATE_TERMINATED);
                        onTerminate(null, null);
                        if (logger.isDebugEnabled()) {
                            logger.debug(instanceName + " async start was canceled");
                        }
                    });
                }
                // Lost the race for STATE_NOT_STARTED; the loop rereads the state.
                break;

            case STATE_STARTING:
            case STATE_STARTED:
                // Repeated starts return the stored future, which is already complete once the
                // state is STARTED.
                return currentFuture;

            default:
                // we are terminated
                return ExtendedCompletableFuture.failedFuture(new IllegalStateException("Message receiver is already terminated"));
            }
        } while (true);
    }

    /**
     * The listener gets the failure of the start future itself; exceptions thrown by the listener
     * do not reach the caller.
     */
    @Override
    public <MessageQueueBrowser> void startAsync(CompletionListener<MessageQueueBrowser> startListener)
            throws PubSubPlusClientException, IllegalStateException {
        // Checked before startAsync runs, so a null listener fails without starting anything.
        Validation.nullIllegal(startListener, "Start listener can't be null");

        CompletableFuture<MessageQueueBrowser> onceStarted = startAsync();

        // whenComplete runs on the completing thread, or at once on the caller's thread if the
        // start has already finished.
        onceStarted.whenComplete((receiver, throwable) -> {
            try {
                startListener.onCompletion(receiver, throwable);
            }
            catch (Exception e) {
                // exceptions thrown by the application callback are only logged
                if (logger.isWarnEnabled()) {
                    logger.warn(
                            "Application code throw an unhandled exception by processing async start completion notification",
                            e);
                }
            }
        });
    }

    @Override
    public void terminate(long gracePeriod)
            throws PubSubPlusClientException.IncompleteMessageDeliveryException, PubSubPlusClientException, IllegalStateException {

        // A zero grace period skips the future machinery and terminates synchronously; other
        // values go to terminateAsync, which rejects anything below 1.
        if (gracePeriod == 0) {
            terminateNow();
            return;
        }

        try {
            // Blocks on the termination future and unwraps ExecutionException in the same way
            // start() does.
            terminateAsync(gracePeriod).get();
        }
        catch (ExecutionException e) {
            Throwable t = e.getCause();
            if (t != null) {
                if (t instanceof PubSubPlusClientException) {
                    throw (PubSubPlusClientException) t;
                }
                throw new PubSubPlusClientException(t);
            }

            throw new PubSubPlusClientException(e);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PubSubPlusClientException.RequestInterruptedException("Message receiver termination was interrupted", e);
        }
        catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn(instanceName + " encountered problem during termination.", e);
            }
            throw e;
        }
    }

    @Override
    public CompletableFuture<Void> terminateAsync(long gracePeriod) throws PubSubPlusClientException, IllegalStateException {
        // Rejects grace periods below 1, e.g. 0 or -5; terminate() handles 0 itself before it gets
        // here.
        Validation.smallerThanNumbersIllegal(1L, gracePeriod, "Grace period < 1");

        do {
            int[] currentStateHolder = new int[1];
            CompletableFuture<?> currentFuture = stateHolder.get(currentStateHolder);
            int currentState = currentStateHolder[0];

            switch (currentState) {
            // Terminating again is a no-op that returns an already completed future.
            case STATE_TERMINATED:
                return CompletableFuture.completedFuture(null);

            case STATE_NOT_STARTED:
                // A browser that never started has no flow, so onTerminate only removes listeners
                // that onStart never added.
                boolean stateChanged = stateHolder.compareAndSet(null, null, STATE_NOT_STARTED, STATE_TERMINATED);
                if (stateChanged) {
                    onTerminate(null, null);
                    return CompletableFuture.completedFuture(null);
                }
                break;

            case STATE_STARTING:
                // the start future is canceled, so the pending start terminates itself
                stateHolder.set(null, STATE_TERMINATED);
                currentFuture.cancel(true);
                return CompletableFuture.completedFuture(null);

            case STATE_STARTED:
                ExtendedCompletableFuture<Void> terminating = new ExtendedCompletableFuture<>();
                // The termination future replaces the start future in the holder; losing the race
                // rereads the state.
                stateChanged = stateHolder.compareAndSet(currentFuture, terminating, STATE_STARTED, STATE_TERMINATING);
                if (stateChanged) {

                    try {
                        // Runs synchronously, so the returned future is already complete; the
                        // finally block sets TERMINATED even if closing the flow or removing a
                        // listener throws.
                        onTerminate(null, postTerminationTask);
                    }
                    finally {
                        stateHolder.set(null, STATE_TERMINATED);
                    }

                    terminating.complete(null);
                    return terminating;
                }
                break;

            default:
                // we are terminated
                return CompletableFuture.completedFuture(null);
            }
        } while (true);
    }

    @Override
    public void terminateAsync(CompletionListener<Void> terminationListener, long gracePeriod)
            throws PubSubPlusClientException, IllegalStateException {

        Validation.nullIllegal(terminationListener, "Termination listener can't be null");

        CompletableFuture<Void> disconnecting = terminateAsync(gracePeriod);
        disconnecting.whenComplete((nothing, throwable) -> {
            try {
                // The listener gets the cause of a failure instead of the throwable itself, or
                // null on success, and always null as the value.
                terminationListener.onCompletion(null, throwable == null ? null : throwable.getCause());
            }
            catch (Exception e) {
                // exceptions thrown by the application callback are only logged
                if (logger.isWarnEnabled()) {
                    logger.warn(
                            "Application code throw an unhandled exception by processing termination completion notification",
                            e);
                }
            }
        });
    }

    @Override
    public InboundMessage receiveMessage() throws PubSubPlusClientException, PubSubPlusClientException.RequestInterruptedException {

        // Receiving is allowed while terminating as well as while running, and the flow must
        // exist, which is only the case after onStart.
        if ((!isRunning() && !isTerminating()) || solaceBrowser == null) {
            throw new IllegalStateException("Message browser is not started");
        }

        try {
            // A null from the flow is passed on to the caller as null rather than raised as an
            // error.
            BytesXMLMessage solaceMessage = solaceBrowser.getNext(0);
            return null == solaceMessage ? null : MessageReceiver.InboundMessageImpl.toInboundMessage(solaceMessage);
        }
        catch (Exception e) {
            // An interrupted wait is reported with the API's interruption type; all other failures
            // are wrapped.
            if (e instanceof JCSMPInterruptedException) {
                throw new PubSubPlusClientException.RequestInterruptedException(e.getMessage());
            }
            throw new PubSubPlusClientException(e);
        }
    }

    @Override
    public InboundMessage receiveMessage(long timeOut) throws PubSubPlusClientException, PubSubPlusClientException.RequestInterruptedException {

        // timeouts below 1 ms are treated as 1 ms
        timeOut = (timeOut < 1) ? 1 : timeOut;

        if ((!isRunning() && !isTerminating()) || solaceBrowser == null) {
            throw new IllegalStateException("Message browser is not started");
        }

        try {
            // The clamped timeout is narrowed to int milliseconds, e.g. 0 becomes 1 ms and 250
            // stays 250 ms.
            BytesXMLMessage solaceMessage = solaceBrowser.getNext((int) timeOut);
            return null == solaceMessage ? null : MessageReceiver.InboundMessageImpl.toInboundMessage(solaceMessage);
        }
        catch (Exception e) {
            if (e instanceof JCSMPInterruptedException) {
                throw new PubSubPlusClientException.RequestInterruptedException(e.getMessage());
            }
            throw new PubSubPlusClientException(e);
        }
    }

    @Override
    public InboundMessage receiveOrElse(MessageReceiver.InboundMessageSupplier supplierOfAlternativeResponse) {
        // Checked before the state, so a null supplier fails even on a browser that is not
        // started.
        Validation.nullIllegal(supplierOfAlternativeResponse, "Response supplier can't be null");

        if ((!isRunning() && !isTerminating()) || solaceBrowser == null) {
            throw new IllegalStateException("Message browser is not started");
        }

        try {
            // Non-blocking: when no message is available right away, the supplier's result is
            // returned as is, even if it is null.
            BytesXMLMessage solaceMessage = solaceBrowser.getNextNoWait();
            return solaceMessage != null ? MessageReceiver.InboundMessageImpl.toInboundMessage(solaceMessage)
                    : supplierOfAlternativeResponse.get();
        }
        catch (Exception e) {
            // Unlike the blocking receives, interruption is not told apart here; every failure is
            // wrapped.
            throw new PubSubPlusClientException(e);
        }
    }

    @Override
    public void remove(InboundMessage message) throws PubSubPlusClientException {

        // A null message is ignored before the state check, so it never throws, even on a browser
        // that is not started.
        if (message == null) {
            return; // quietly return
        }
        // Only the state is checked here, not whether a flow exists.
        if (!isRunning() && !isTerminating()) {
            throw new IllegalStateException("Message browser is not started");
        }
        // The message must be the InboundMessageImpl made by the receive methods; removal goes
        // through its doAck, and a ClassCastException from any other implementation is wrapped by
        // the catch below.
        try {
            ((MessageReceiver.InboundMessageImpl) message).doAck();
        }
        catch (Exception e) {
            if (e instanceof PubSubPlusClientException) {
                throw (PubSubPlusClientException) e;
            }
            throw new PubSubPlusClientException(e);
        }
    }

    @Override
    public ReceiverInfo receiverInfo() {
        return receiverInfo;
    }

    /**
     * Called while starting: registers the service listeners and (re)creates the Solace browser
     * flow.
     *
     * @throws PubSubPlusClientException.ResourceProvisioningException
     *         In case of resource provisioning failures
     * @throws PubSubPlusClientException.AuthorizationException
     *         In case of access or connection error.
     * @throws PubSubPlusClientException.ServiceCapabilityException
     *         In case of using unsupported service capabilities.
     * @throws PubSubPlusClientException
     *         In case of all other errors.
     */
    @Internal
    void onStart()
            throws PubSubPlusClientException.ResourceProvisioningException, PubSubPlusClientException.AuthorizationException,
            PubSubPlusClientException.ServiceCapabilityException, PubSubPlusClientException {
        // The listeners are added before the flow is created; if creation throws, the catch in
        // startAsync removes them again through onTerminate.
        serviceInternalView.addReconnectionAttemptListener(reconnectionAttemptListener);
        serviceInternalView.getClientSession().addServiceInterruptionListener(serviceInterruptionListener);
        serviceInternalView.getClientSession().addClientSessionStateListener(closedSessionListener);
        // A previous flow is closed before being replaced, so at most one flow stays open per
        // browser.
        if (solaceBrowser != null) {
            // already configured, close open browser and start a new one
            solaceBrowser.close();
        }

        // Assigned to the volatile field so that receive calls on other threads see the new flow.
        solaceBrowser = createSolaceBrowser(queue, this);
    }

    @Internal
    Browser createSolaceBrowser(SolaceQueueHolder queue, MessageQueueBrowserImpl browser) {
        // The anonymous handler uses this browser's state holder, dispatcher and listener; its
        // reconnect messages are built once per handler.
        FlowEventHandler flowEventHandler = new FlowEventHandler() {
            final String instanceReconnected = instanceName + " reconnected";
            final String instanceReconnecting = instanceName + " reconnecting";

            @Override
            public void handleEvent(Object source, FlowEventArgs event) {

                // events arriving without a client session are ignored
                ClientSession session = serviceInternalView.getClientSession();
                // Fallback host reported in reconnection events when the session's channel or its
                // client is not available.
                String uri = "n/a";
                if (session != null) {
                    if ((session.getClientChannel() != null) &&
                            (session.getClientChannel().getSmfClient() != null)) {
                        uri = session.getClientChannel().getSmfClient().getRemoteHost();
                    }
                    // A flow going down while the session reconnects is only logged; otherwise it
                    // is final and terminates the browser.
                    if (event.getEvent() == FlowEvent.FLOW_DOWN) {
                        if (session.isReconnecting()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(
                                        instanceName + " flow receiver is temporarily down while reconnecting");
                            }
                            return;
                        }
                        // Same order as the service listeners: state first, then the notification,
                        // then the release of resources.
                        stateHolder.set(null, STATE_TERMINATED);
                        terminationNotificationDispatcher.onTermination(mapFlowDownException(event.getException()));
                        terminateOnUnsolicitedInterruption();

                    } else if (event.getEvent() == FlowEvent.FLOW_UP) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(instanceName + " flow receiver is started");
                        }
                    } else if (event.getEvent() == FlowEvent.FLOW_ACTIVE) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(instanceName + " flow receiver is active");
                        }
                    }
                    else if (event.getEvent() == FlowEvent.FLOW_RECONNECTING) {
                        // flow is attempting to reconnect
                        if (logger.isDebugEnabled()) {
                            logger.debug(instanceName + " flow receiver is reconnecting");
                        }

                        // Forwards flow reconnection attempts to the listener used for the
                        // service, with the remote host and the flow's exception.
                        reconnectionAttemptListener.onReconnecting(
                                new ServiceEventImpl(uri, event.getException(), instanceReconnecting));
                    }
                    else if (event.getEvent() == FlowEvent.FLOW_RECONNECTED) {
                        // flow has reconnected successfully
                        if (logger.isDebugEnabled()) {
                            logger.debug(instanceName + " flow receiver is reconnected");
                        }
                    }
                }
            }
        };
        try {
            // Uses the browserProperties built in the constructor and attaches the handler above
            // to the new flow.
            return this.serviceInternalView.getClientSession().createBrowser(this.browserProperties,
                    flowEventHandler);
        } catch (JCSMPErrorResponseException e) {
            // Error responses are split by subcode; every other subcode, and any other
            // JCSMPException, becomes a generic PubSubPlusClientException with the original as
            // cause.
            int errorSubCode = e.getSubcodeEx();
            // subcode reported for a missing resource
            if (20 == errorSubCode) {
                throw new PubSubPlusClientException.MissingResourceException(e.getMessage(), e);
            }
            throw new PubSubPlusClientException("Solace message browser could not be created", e);
        } catch (JCSMPException e) {
            throw new PubSubPlusClientException("Solace message browser could not be created", e);
        }
    }

    /**
     * Unregisters the service listeners. The post termination task is always run, even when the
     * rest fails.
     *
     * @param preTerminationTask
     *        task run before the listeners are removed, may be {@code null}
     * @param postTerminationTask
     *        task run at the end, may be {@code null}
     */
    void onTerminate(Task<MessageQueueBrowserImpl> preTerminationTask,
            Task<MessageQueueBrowserImpl> postTerminationTask) {

        // A throwing pre-termination task skips the removal of the listeners, but the
        // post-termination task still runs.
        try {
            // Every call in this class passes null here.
            if (preTerminationTask != null) {
                preTerminationTask.run(this);
            }

            // Removes the same listener instances that onStart added.
            serviceInternalView.removeReconnectionAttemptListener(reconnectionAttemptListener);
            serviceInternalView.getClientSession().removeServiceInterruptionListener(serviceInterruptionListener);
            serviceInternalView.getClientSession().removeClientSessionStateListener(closedSessionListener);

            if (logger.isDebugEnabled()) {
                logger.debug(instanceName + " receiver is shutdown");
            }

        }
        finally {
            // Because the post-termination task closes the flow, the flow is closed even if
            // removing a listener throws.
            if (postTerminationTask != null) {
                // always processed
                postTerminationTask.run(this);
            }
        }
    }

    void terminateOnUnsolicitedInterruption() throws PubSubPlusClientException {

        // The state is set before cleanup so that concurrent receive calls fail fast.
        stateHolder.set(null, STATE_TERMINATED);

        if (logger.isDebugEnabled()) {
            logger.debug(instanceName + " is being non gracefully terminated due to service interruption");
        }

        // No wait or message delivery since the service is interrupted
        onTerminate(null, postTerminationTask);

        if (logger.isDebugEnabled()) {
            logger.debug(instanceName + " is terminated");
        }
    }

    void terminateNow()
            throws PubSubPlusClientException.IncompleteMessageDeliveryException, PubSubPlusClientException, IllegalStateException {

        // Forces TERMINATED from any state without a compareAndSet; a start still in progress then
        // sees its second compareAndSet fail and treats itself as cancelled.
        stateHolder.set(null, STATE_TERMINATED);

        if (logger.isDebugEnabled()) {
            logger.debug(instanceName + " is being non gracefully terminated");
        }

        // No wait or message delivery; the Solace browser is closed by the post termination task
        onTerminate(null, postTerminationTask);

        if (logger.isDebugEnabled()) {
            logger.debug(instanceName + " is terminated");
        }
    }

    /**
     * Closes the Solace browser at the end of a termination.
     */
    private final Task<MessageQueueBrowserImpl> postTerminationTask = (browser) -> {
        // The browser passed in is always this, since onTerminate runs the task with this; errors
        // from close are only logged.
        if (browser.solaceBrowser != null) {
            try {
                browser.solaceBrowser.close();
            }
            catch (Exception e) {// closing errors are only logged
                if (logger.isWarnEnabled()) {
                    logger.warn(browser.instanceName
                            + " could not be stopped after service was interrupted.");
                }
            }
        }
    };

    @Internal
    private LifecycleControl.TerminationEvent mapFlowDownException(Exception e) {
        // Every flow-down event maps to the same message with the current time; only the cause
        // differs.
        final String exMsg = "Browser flow is shut down";

        // JCSMP error responses and other exceptions are wrapped, while a
        // PubSubPlusClientException is kept as the cause as it is.
        if (e instanceof JCSMPErrorResponseException) {
            return new TerminationEventImpl(Instant.now().toEpochMilli(), exMsg,
                    new PubSubPlusClientException(e));
        } else if (e instanceof PubSubPlusClientException) {
            return new TerminationEventImpl(Instant.now().toEpochMilli(), exMsg, (PubSubPlusClientException) e);
        } else {
            return new TerminationEventImpl(Instant.now().toEpochMilli(), exMsg, new PubSubPlusClientException(e));
        }
    }

    @Internal
    private BrowserProperties createFlowConfiguration(TypedProperties queueBrowserConfiguration,
            SolaceQueueHolder queue) {

        // The selector is optional: a null or empty string leaves the flow without one.
        BrowserProperties browserFlowProperties = new BrowserProperties();

        String selector = queueBrowserConfiguration
                .getProperty("solace.messaging.queue-browser.selector-query");

        if (selector != null && !selector.isEmpty()) {
            browserFlowProperties.setSelector(selector);
        }

        // The endpoint is the resolved JCSMP queue from the holder, not the Queue the caller
        // passed in.
        browserFlowProperties.setEndpoint(queue.getSolaceQueue());

        // Transport window and reconnection settings come straight from the queue-browser
        // configuration keys.
        browserFlowProperties.setTransportWindowSize(queueBrowserConfiguration
                .getIntegerProperty("solace.messaging.queue-browser.persistent.transport-window-size"));

        browserFlowProperties.setReconnectTries(queueBrowserConfiguration
                .getIntegerProperty("solace.messaging.queue-browser.reconnection-attempts"));
        browserFlowProperties.setReconnectRetryIntervalInMsecs(queueBrowserConfiguration
                .getIntegerProperty("solace.messaging.queue-browser.reconnection-attempts-wait-interval"));

        return browserFlowProperties;
    }

    /**
     * Receiver information of this browser.
     */
    @Internal
    @ProviderType
    private class QueueBrowserInfo implements ManageableReceiver.PersistentReceiverInfo {

        /**
         * Created once per info object; its getters read the outer browser's queue holder on each
         * call.
         */
        private final ManageableReceiver.PersistentReceiverInfo.ResourceInfo resourceInfo = new QueueResourceInfoImpl();

        public QueueBrowserInfo() {
        }

        @Override
        public long getId() {
            // Returns the outer browser's id, assigned in its constructor.
            return id;
        }

        @Override
        public String getInstanceName() {
            return instanceName;
        }

        @Override
        public ManageableReceiver.PersistentReceiverInfo.ResourceInfo getResourceInfo() throws IllegalStateException {
            return this.resourceInfo;
        }

        @ProviderType
        private class QueueResourceInfoImpl implements ManageableReceiver.PersistentReceiverInfo.ResourceInfo {

            @Override
            public boolean isDurable() {
                return queue.isDurable();
            }

            @Override
            public String getName() {
                // Reported from the resolved JCSMP queue rather than from the Queue given to the
                // constructor.
                return queue.getSolaceQueue().getName();
            }
        }
    }

    /**
     * Adapts a resolved JCSMP queue to this API's Queue, keeping the exclusivity flag taken from
     * the requested queue.
     */
    @Internal
    @ProviderType
    static class SolaceQueueHolder implements Queue {

        private final boolean exclusivelyAccessible;
        private final com.solacesystems.jcsmp.Queue solaceQueue;

        private SolaceQueueHolder(com.solacesystems.jcsmp.Queue solaceQueue, boolean exclusive) {
            super();
            this.solaceQueue = solaceQueue;
            this.exclusivelyAccessible = exclusive;
        }

        @Override
        public String getName() {
            return solaceQueue.getName();
        }

        @Override
        public boolean isExclusivelyAccessible() {
            return exclusivelyAccessible;
        }

        @Override
        public boolean isDurable() {
            return solaceQueue.isDurable();
        }

        public com.solacesystems.jcsmp.Queue getSolaceQueue() {
            return solaceQueue;
        }

        /**
         * Resolves the requested queue against the session's virtual router name; the second
         * argument is false in both non-durable branches and true in the durable one.
         */
        static SolaceQueueHolder create(Queue q, ClientSession session) {

            // Non-durable queues go through createNonDurQueueTrbTopic, with a null name when the
            // request has none.
            if (!q.isDurable()) {
                // non-durable queue, with or without a name
                if (q.getName() == null) {
                    com.solacesystems.jcsmp.Queue sq = QueueImpl.createWithInit(
                            DestinationUtil.createNonDurQueueTrbTopic(session.getVirtualRouterName(), null), false,
                            session.getVirtualRouterName());
                    return new SolaceQueueHolder(sq, q.isExclusivelyAccessible());
                }
                com.solacesystems.jcsmp.Queue sq = QueueImpl
                        .createWithInit(DestinationUtil.createNonDurQueueTrbTopic(session.getVirtualRouterName(), q.getName()),
                                false, session.getVirtualRouterName());

                return new SolaceQueueHolder(sq, q.isExclusivelyAccessible());
            }
            // Durable branch: the requested name is passed straight to userCreateWithInit.
            return new SolaceQueueHolder(QueueImpl.userCreateWithInit(q.getName(), true, session.getVirtualRouterName()),
                    q.isExclusivelyAccessible());
        }

    }
}
