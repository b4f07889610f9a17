package z9.drivers.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.DefaultExceptionHandler;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import z9.config.RabbitMqDriverConfig;
import z9.config.Z9DaemonConfig;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.drivers.DevActionBadRequestException;
import z9.drivers.DevOfflineException;
import z9.drivers.DriverBase;
import z9.drivers.policy.DevAspectStateProperty;
import z9.drivers.policy.PolicyActionContext;
import z9.drivers.policy.PolicyDriver;
import z9.drivers.policy.TemporaryPolicyKey;
import z9.license.LicenseFacade;
import z9.meta.ObjectModel;
import z9.meta.intermediate.EmptyConstruction_ObjRefResolver;
import z9.obfuscation.Obfuscate;
import z9.om.Account;
import z9.om.AllObjectModelClasses;
import z9.om.api.DevDiscoveryParams;
import z9.om.api.DevDiscoveryResult;
import z9.om.dev.Dev;
import z9.om.dev.DevPlatform;
import z9.om.dev.actions.DevActionParams;
import z9.om.dev.actions.DevActionParamsType;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.actions.DeviceFileTransferDevActionParams;
import z9.om.dev.actions.SoftwareUpdateDevActionParams;
import z9.om.devicefile.DeviceFile;
import z9.om.evt.Evt;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtPolicyRef;
import z9.om.incident.Incident;
import z9.om.mq.DbChangeMqElement;
import z9.om.mq.DevActionMqMsg;
import z9.om.mq.DevStateRecordsMqMsg;
import z9.om.mq.DiscoveryReqMqMsg;
import z9.om.mq.DiscoveryRespMqMsg;
import z9.om.mq.IncidentsTupleMqMsg;
import z9.om.mq.ManagedControllerState;
import z9.om.mq.NotificationsTupleMqMsg;
import z9.om.mq.PolicyAssertionMqMsg;
import z9.om.mq.SerializableTemporaryPolicy;
import z9.om.notification.Notification;
import z9.om.notification.NotificationQueueCredRef;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;
import z9.om.policy.PolicyAssertion;
import z9.om.policy.expression.DevExpression;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.om.sync.SyncEvt;
import z9.platform.DevPlatformMgr;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;
import z9.validation.HeadlessValidationMgr;
import z9.xml.DeviceFileRef;
import z9.xml.SoftwareUpdateRef;

@Obfuscate
public class RabbitMqDriver extends DriverBase {

  private final static Logger logger = UnobfuscatedLoggerFactory.getLogger(RabbitMqDriver.class,
      "z9.drivers.rabbitmq","RabbitMqDriver");

  /**
   * The platform that run verifies against both the licence and the configured platform list
   * before anything is connected.
   */
  public final static DevPlatform PLATFORM = DevPlatform.CORE;

  public static final String NAME = "RabbitMQ Driver";

  // --  --  --  --  --  --

  private Z9DaemonConfig daemonConfig;
  private ThreadGroup threadGroup;
  /**
   * Created fresh in runLicensed as a single-thread executor, so every publish runs one at a time
   * in submission order, and join waits on it during shutdown.
   */
  private volatile ExecutorService executor;

  private RabbitMqDriverConfig rabbitMqDriverConfig;
  /**
   * Set once by stop and never cleared; every delivery callback, shutdown listener and outbound
   * hook returns early when it is true, so nothing new is published or handled after stop begins.
   */
  private volatile boolean stopping = false;

  /**
   * Holds only the message-queue classes and their supporting types; serialize and deserialize
   * both go through it, so sender and receiver must configure the same class set for a body to
   * round-trip.
   */
  private final ObjectModel objectModel_MqOnly;

  // --  --  --  --  --  --

  private static final int CONNECTION_RETRIES = 5;

  /**
   * Assigned by the connect loop in runLicensed and cleared by stop; health checks and
   * ensurePublishChannel read it from other threads, hence volatile.
   */
  private volatile Connection connection;
  /**
   * The consumer channel: every exchange, queue and consumer is declared on it, and deliveries for
   * all enabled kinds arrive through it.
   */
  private volatile Channel channel;

  /**
   * Separate channel used exclusively for the publish path, independent of the
   * consumer {@link #channel}. Lazily (re-)created.
   */
  private volatile Channel publishChannel;

  /**
   * Upper bound on how long healthCheck stays quiet after recovery starts; a recovery still
   * running after 60 s is reported through the normal connection checks.
   */
  private static final long TRANSIENT_RECOVERY_WINDOW_MS = 60_000;
  /**
   * Raised by handleRecoveryStarted and lowered by handleRecovery; if recovery never completes,
   * the flag stays true but healthCheck stops honouring it once the window has passed.
   */
  private volatile boolean recovering = false;
  private volatile long recoveryStartedAtMs = 0;

  /**
   * One random id per class load, sent as the appId of every published message; fanout exchanges
   * also deliver to the publisher's own queue, so each delivery callback compares against this to
   * drop its own echoes, and discovery uses it to route responses back.
   */
  private static final String APP_ID = UUID.randomUUID().toString();

  /**
   * The classes a message body may hold: the object model's and the JDK's value and collection
   * types. Any other class is refused before it is read.
   */
  private static final ObjectInputFilter MESSAGE_CLASS_FILTER = ObjectInputFilter.Config.createFilter(
      "z9.**;java.lang.*;java.util.*;java.math.*;java.time.*;java.sql.Timestamp;java.sql.Date;sun.util.calendar.ZoneInfo;org.joda.time.**;!*");

  /**
   * Message type names, set as the AMQP type property on publish and compared on receipt; a
   * delivery whose type does not match its exchange's expected name is logged and dropped.
   */
  private static final String TYPE_EVTS = "Evts";
  private static final String TYPE_DEV_STATE_RECORDS = "DevStateRecords";
  private static final String TYPE_DB_CHANGES = "DbChanges";
  private static final String TYPE_DEV_ACTION = "DevAction";
  private static final String TYPE_INCIDENTS = "Incidents";
  private static final String TYPE_NOTIFICATIONS = "Notifications";
  private static final String TYPE_POLICY_ASSERTIONS = "PolicyAssertions";
  private static final String TYPE_SYNC_EVTS = "SyncEvts";
  private static final String TYPE_DISCOVERY_REQ = "DiscoveryReq";
  private static final String TYPE_DISCOVERY_RESP = "DiscoveryResp";
  private static final String TYPE_TEMPORARY_POLICY = "TemporaryPolicy";

  /**
   * Fanout exchange names; every task that enables a kind declares the same exchange, so all tasks
   * meet on it regardless of which side declares first.
   */
  private static final String EXCHANGE_NAME_EVTS = "z9.exchange.Evts";
  private static final String EXCHANGE_NAME_DEV_STATE_RECORDS = "z9.exchange.DevStateRecords";
  private static final String EXCHANGE_NAME_DB_CHANGES = "z9.exchange.DbChanges";
  private static final String EXCHANGE_NAME_DEV_ACTIONS = "z9.exchange.DevAction";
  private static final String EXCHANGE_NAME_INCIDENTS = "z9.exchange.Incidents";
  private static final String EXCHANGE_NAME_NOTIFICATIONS = "z9.exchange.Notifications";
  private static final String EXCHANGE_NAME_POLICY_ASSERTIONS = "z9.exchange.PolicyAssertions";
  private static final String EXCHANGE_NAME_SYNC_EVTS = "z9.exchange.SyncEvts";
  private static final String EXCHANGE_NAME_DISCOVERY_REQ = "z9.exchange.DiscoveryReq";
  private static final String EXCHANGE_NAME_DISCOVERY_RESP = "z9.exchange.DiscoveryResp";
  private static final String EXCHANGE_NAME_TEMPORARY_POLICY = "z9.exchange.TemporaryPolicy";

  /**
   * When this task produces a discovery request, it blocks up to this long waiting for a
   * directed {@link DiscoveryRespMqMsg} from the task that owns the parent dev's controller.
   */
  private static final long DISCOVERY_REMOTE_TIMEOUT_MILLIS = 35_000;

  /**
   * One outstanding discovery call: discover waits on the latch, onCallBackDiscoveryResp fills
   * results or exception and then counts the latch down, and the count-down makes those writes
   * visible to the waiting thread.
   */
  private static class PendingRemoteDiscovery {
    final CountDownLatch latch = new CountDownLatch(1);
    volatile List<DevDiscoveryResult> results;
    volatile String exception; // set if the owning task reported an error
  }

  /**
   * Keyed by the random request id; discover adds the entry before publishing and always removes
   * it in its finally block, so a response that arrives late finds nothing and is only logged.
   */
  private final Map<String, PendingRemoteDiscovery> pendingRemoteDiscoveries = new ConcurrentHashMap<>();

  // --  --  --  --  --  --

  private final ThreadLocal<Boolean> onEvtsRecursive = new ThreadLocal<>();
  /**
   * Like the other flags here, set on the consumer thread while a received message is handed to
   * the coordinator; if that dispatch reaches this driver's matching outbound hook on the same
   * thread, the hook sees true and does not republish, which keeps messages from echoing between
   * tasks.
   */
  private final ThreadLocal<Boolean> onDevActionRecursive = new ThreadLocal<>();
  private final ThreadLocal<Boolean> onDevStateRecordsRecursive = new ThreadLocal<>();
  private final ThreadLocal<Boolean> onDbChangesRecursive = new ThreadLocal<>();
  private final ThreadLocal<Boolean> onIncidentsRecursive = new ThreadLocal<>();
  private final ThreadLocal<Boolean> onNotificationsRecursive = new ThreadLocal<>();
  private final ThreadLocal<Boolean> onPolicyAssertionsRecursive = new ThreadLocal<>();
  private final ThreadLocal<Boolean> onSyncEvtsRecursive = new ThreadLocal<>();
  private final ThreadLocal<Boolean> onDiscoveryRecursive = new ThreadLocal<>();


  // --  --  --  --  --  --

  public RabbitMqDriver() {
    super(logger);
    // Configured once here; serialize and deserialize then share this model for the life of the
    // driver.
    objectModel_MqOnly = new ObjectModel();
    objectModel_MqOnly.configure(AllObjectModelClasses.MQ_ONLY_WITH_SUPPORTING);
  }

  /**
   * Lazily (re-)creates the channel used for publish operations, so publishing does not
   * depend on the state of the consumer channel.
   */
  private Channel ensurePublishChannel() throws IOException {
    // Opens a new channel when none exists or the previous one was closed by the broker, by
    // basicPublishAsync after a failure, or by stop; the connection must already be set, so this
    // is first called from runLicensed after connecting.
    if (publishChannel == null || !publishChannel.isOpen()) {
      publishChannel = connection.createChannel();
      // Only hard, connection-level errors are logged here; a channel-level close shows up on the
      // next publish as a ShutdownSignalException, which basicPublishAsync handles by reopening.
      publishChannel.addShutdownListener(cause -> {
        if (stopping) return;
        if (cause.isHardError()) {
          logger.warn("Channel shutdown: " + cause);
        }
      });
    }
    return publishChannel;
  }

  /**
   * Returns at once; the body is already serialized by the caller, and the publish runs later on
   * the executor thread. If the executor has been shut down, execute throws
   * RejectedExecutionException to the caller.
   */
  private void basicPublishAsync(String exchange, String routingKey,
                                 AMQP.BasicProperties props, byte[] body) {
    executor.execute(() -> {
      // Counts channel-level failures for this one message; the loop allows exactly one retry on a
      // fresh channel.
      int tries = 0;
      while (true) {
        try {
          // Publishing on a closed channel raises AlreadyClosedException, a subclass of
          // ShutdownSignalException, so both a closed and a failing channel land in the first
          // catch.
          ensurePublishChannel().basicPublish(exchange, routingKey, props, body);
          return;
        } catch (ShutdownSignalException e) {
          // Example: first publish fails, tries becomes 1, the channel is discarded and the loop
          // retries on a new one; if that also fails, tries becomes 2 and the message is dropped
          // with an error log.
          tries++;
          try {
            if (publishChannel != null) publishChannel.close();
          } catch (Exception ignored) {
            logger.warn("publishChannel.close() failed: " + ignored);
          }
          // Clearing the field forces ensurePublishChannel to create a new channel on the next
          // pass instead of reusing the failed one.
          publishChannel = null;
          if (tries > 1) {
            logger.error("publish failed, drop after retry: " + exchange + ": " + e, e);
            return;
          }
        } catch (IOException e) {
          // Non-channel I/O error (e.g. socket gone): don't retry.
          logger.error("publish failed: " + exchange + ": " + e);
          // No retry on plain I/O errors, including one from creating the new channel; the message
          // is lost and only logged.
          return;
        } catch (Exception e) {
          logger.error("basicPublish: publish failed: " + e, e);
          return;
        }
      }
    });
  }

  // --  --  --  --  --  --

  @Override
  public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception {

    // Both checks throw if the CORE platform is not licensed or not configured, so runLicensed is
    // never reached in that case.
    LicenseFacade.verifyDevPlatformForDriver(PLATFORM);
    DevPlatformMgr.verifyDevPlatformsContains(PLATFORM);

    runLicensed(daemonGlobals,threadGroup);
  }

  /** The start once the licence checks have passed; only run calls it. */
  void runLicensed(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception {

    // Start time for the "Started ... in" log line at the end of runLicensed.
    long start = System.currentTimeMillis();
    logger.info(String.format("Starting %s",NAME));

    this.daemonGlobals = daemonGlobals;
    // The RabbitMQ settings are read once here; all produce and consume switches checked later
    // come from this object.
    rabbitMqDriverConfig = daemonGlobals.daemonConfig.getRabbitMqDriverConfig();
    daemonConfig = daemonGlobals.daemonConfig;
    this.threadGroup = threadGroup;
    // Each start builds a new facade and executor, so state from a previous run is not reused.
    dbFacade = new DbFacade(logger,daemonGlobals);
    executor = Executors.newSingleThreadExecutor();

    // Clears controller states left from an earlier run before any new state changes arrive.
    synchronized (managedControllerStates) {
      managedControllerStates.clear();
    }

    // --  --  --  --  --  --

    ConnectionFactory factory = new ConnectionFactory();

    // Get connection parameters from driver config with defaults
    String host = rabbitMqDriverConfig.getHost();
    // A missing host in config falls back to the local broker, and a missing port to the standard
    // AMQP port 5672.
    if (host == null) {
      host = "localhost";
    }
    Integer port = rabbitMqDriverConfig.getPort();
    if (port == null) {
      port = 5672;
    }

    logger.info("host/port: " + host + ":" + port + " appId: " + APP_ID);

    factory.setHost(host);
    factory.setPort(port);
    // Automatic recovery reconnects after TCP drops without needing a daemon restart.
    // Topology recovery re-declares exchanges/queues/consumers.
    factory.setAutomaticRecoveryEnabled(true);
    // With topology recovery the client re-declares the exchanges, queues, bindings and consumers
    // made below after a reconnect, so the delivery callbacks keep working without rerunning
    // runLicensed.
    factory.setTopologyRecoveryEnabled(true);
    // Routes the client's internal error reports through DriverRabbitMqExceptionHandler so routine
    // socket drops log as warnings.
    factory.setExceptionHandler(new DriverRabbitMqExceptionHandler());

    {
      Exception connectionException = null;
      int retry = 1;
      // Up to five attempts with a one-second pause before each retry; for example, success on
      // attempt 3 logs "after 3 attempts" after about 2 s of pauses, and five failures take about
      // 4 s of pauses before the last error is thrown.
      while (retry <= CONNECTION_RETRIES) {
        try {
          if (retry > 1) {
            // Brief wait between retries (1 second)
            Thread.sleep(1000);
            logger.info("Retrying connection to RabbitMQ at " + host + ":" + port + ": attempt " + retry + " of " + CONNECTION_RETRIES);
          }
          // Blocks until the broker handshake completes or fails; only IOException and
          // TimeoutException are retried, any other error leaves the method at once.
          connection = factory.newConnection();
          // Cleared so an earlier attempt's failure does not trigger the throw below after a later
          // success.
          connectionException = null; // Success
          if (retry > 1) {
            logger.info("Connected to RabbitMQ at " + host + ":" + port + " after " + retry + " attempts");
          } else {
            logger.info("Connected to RabbitMQ at " + host + ":" + port);
          }
          break; // Successfully connected, exit retry loop
        } catch (IOException | TimeoutException e) {
          connectionException = e;
          logger.warn("Connection (" + retry + " of " + CONNECTION_RETRIES + ") to RabbitMQ at " 
                    + host + ":" + port + " failed: " + e);
          retry++;
        } catch (InterruptedException ie) {
          // Restores the interrupt flag before turning the interruption into an unchecked
          // exception, so callers can still see that the thread was interrupted.
          Thread.currentThread().interrupt();
          logger.error("Thread was interrupted while waiting to retry connection", ie);
          throw new RuntimeException("Thread interrupted", ie);
        }
      }
      
      if (connectionException != null) {
        logger.error("Unable to connect to RabbitMQ at " + host + ":" + port + " after " 
                  + CONNECTION_RETRIES + " retries: " + connectionException);
        // Rethrows the last attempt's exception, so the caller sees the most recent cause rather
        // than the first.
        throw connectionException;
      }
    }

    ((Recoverable) connection).addRecoveryListener(new RecoveryListener() {
      // Registered after connecting, so recoveries of this connection feed the recovering flag
      // that healthCheck reads.
      @Override
      public void handleRecoveryStarted(Recoverable recoverable) {
        // Start the health-check grace period from the first recovery attempt,
        // not from the recovery completion.
        recoveryStartedAtMs = System.currentTimeMillis();
        recovering = true;
        logger.info("Recovery started");
      }

      @Override
      public void handleRecovery(Recoverable recoverable) {
        // Only completion clears the flag; recoveryStartedAtMs is kept, and healthCheck ignores it
        // once recovering is false.
        recovering = false;
        logger.info("Recovery complete");
      }
    });

    // Connection-level listener; shutdowns that stop itself causes are skipped because stopping is
    // set before abort.
    connection.addShutdownListener(cause -> {
      if (stopping) return;
      if (cause.isHardError()) {
        logger.warn("Connection-level shutdown: " + cause);
        Throwable reason = cause.getCause();
        if (reason != null) logger.warn("Reason: " + reason);
      }
    });

    // The consumer channel is opened before any exchange is declared, since all declarations below
    // go through it.
    channel = connection.createChannel();
    channel.addShutdownListener(cause -> {
      if (stopping) return;
      if (cause.isHardError()) {
        logger.warn("Channel shutdown: " + cause);
      }
    });
    // Open the publish-only channel up front so publishes can reuse it.
    ensurePublishChannel();

    // --  --  --  --

    DeliverCallback deliverCallback_Evts = (consumerTag,delivery) -> {

      // Deliveries still in flight after stop begins are dropped unprocessed; with auto-ack they
      // are already acknowledged, so they are lost.
      if (stopping) return;

      byte[] message = delivery.getBody();

      // A message this task published comes back through its own queue on the fanout exchange;
      // matching appId skips it so the task does not apply its own events twice.
      String appId = delivery.getProperties().getAppId();
      if (NullSafe.equals(appId,APP_ID)) {
        if (logger.isTraceEnabled()) {
          logger.trace("Ignoring message matching our appID=" + APP_ID);
        }
        return;
      }

      try {

        String type = delivery.getProperties().getType();
        // The body is deserialized before the type is checked, so even a mismatched message passes
        // through the class filter and object model, and the log line below can show its content.
        Object o = deserialize(message);

        if (NullSafe.equals(type,TYPE_EVTS)) {
          @SuppressWarnings("unchecked")
          List<Evt> evts = (List<Evt>) o;
          onCallBackEvts(evts);
        } else {
          logger.warn("Received: unknown type: " + type + ": " + o + "; expected: " + TYPE_EVTS);
        }

      } catch (Exception e) {
        // Every failure, including deserialization and class-filter rejections, is logged and
        // swallowed, so one bad message does not cancel the consumer.
        logger.warn(e,e);
      }
    };

    DeliverCallback deliverCallback_DevStateRecords = (consumerTag,delivery) -> {

      if (stopping) return;

      byte[] message = delivery.getBody();

      String appId = delivery.getProperties().getAppId();
      if (NullSafe.equals(appId,APP_ID)) {
        if (logger.isTraceEnabled()) {
          logger.trace("Ignoring message matching our appID=" + APP_ID);
        }
        return;
      }

      try {

        String type = delivery.getProperties().getType();
        Object o = deserialize(message);

        if (NullSafe.equals(type, TYPE_DEV_STATE_RECORDS)) {
          DevStateRecordsMqMsg m = (DevStateRecordsMqMsg) o;
          // The map from dev unids to tags is passed on unchanged to the coordinator.
          onCallBackDevStateRecords(m);
        } else {
          logger.warn("Received: unknown type: " + type + ": " + o + "; expected: " + TYPE_DEV_STATE_RECORDS);
        }

      } catch (Exception e) {
        logger.warn(e,e);
      }
    };

    DeliverCallback deliverCallback_DbChanges = (consumerTag,delivery) -> {

      if (stopping) return;

      byte[] message = delivery.getBody();

      String appId = delivery.getProperties().getAppId();
      if (NullSafe.equals(appId,APP_ID)) {
        if (logger.isTraceEnabled()) {
          logger.trace("Ignoring message matching our appID=" + APP_ID);
        }
        return;
      }

      try {

        String type = delivery.getProperties().getType();
        Object o = deserialize(message);

        if (NullSafe.equals(type, TYPE_DB_CHANGES)) {
          // Unchecked cast to a list; a wrong element type surfaces as ClassCastException in the
          // conversion loop of onCallbackDbChanges and is logged by the catch below.
          onCallbackDbChanges((List<DbChangeMqElement>) o);
        } else {
          logger.warn("Received: unknown type: " + type + ": " + o + "; expected: " + TYPE_DB_CHANGES);
        }

      } catch (Exception e) {
        logger.warn(e,e);
      }
    };

    DeliverCallback deliverCallback_DevActions = (consumerTag,delivery) -> {

      if (stopping) return;

      byte[] message = delivery.getBody();

      String appId = delivery.getProperties().getAppId();
      if (NullSafe.equals(appId,APP_ID)) {
        if (logger.isTraceEnabled()) {
          logger.trace("Ignoring message matching our appID=" + APP_ID);
        }
        return;
      }

      try {

        String type = delivery.getProperties().getType();
        Object o = deserialize(message);

        if (NullSafe.equals(type, TYPE_DEV_ACTION)) {
          // Unlike the other kinds, a dev action is applied through a database session inside
          // onCallBackDevAction.
          onCallBackDevAction((DevActionMqMsg) o);
        } else {
          logger.warn("Received: unknown type: " + type + ": " + o + "; expected: " + TYPE_DEV_ACTION);
        }

      } catch (DevOfflineException | DevActionBadRequestException e) {
        //Treat as INFO
        logger.info(e);
      } catch (Exception e) {
        logger.warn(e,e);
      }

    };
    
    DeliverCallback deliverCallback_Incidents = (consumerTag,delivery) -> {

      if (stopping) return;

      byte[] message = delivery.getBody();

      String appId = delivery.getProperties().getAppId();
      if (NullSafe.equals(appId,APP_ID)) {
        if (logger.isTraceEnabled()) {
          logger.trace("Ignoring message matching our appID=" + APP_ID);
        }
        return;
      }

      try {

        String type = delivery.getProperties().getType();
        Object o = deserialize(message);

        if (NullSafe.equals(type, TYPE_INCIDENTS)) {
          IncidentsTupleMqMsg tuple = (IncidentsTupleMqMsg) o;
          // Set before the coordinator call and cleared in finally, so this task's onIncidents
          // skips republishing what it just received even when the coordinator throws.
          onIncidentsRecursive.set(true);
          try {
            logger.info("Received IncidentsTupleMqMsg: " + tuple.getSaves().size() 
                + " saves, " + tuple.getUpdates().size() + " updates, " + tuple.getDeletes().size() + " deletes");
            for (Incident i : tuple.getSaves()) {
              logger.info(Logging.logPrefix(i) + " Save: " + Logging.toRefString(i));
            }
            for (Incident i : tuple.getUpdates()) {
              logger.info(Logging.logPrefix(i) + " Update: " + Logging.toRefString(i));
            }
            for (Incident i : tuple.getDeletes()) {
              logger.info(Logging.logPrefix(i) + " Delete: " + Logging.toRefString(i));
            }
            // Saves, updates and deletes go to the coordinator as three lists in one call,
            // matching the order they were sent.
            daemonGlobals.driverCoordinator.onIncidents(tuple.getSaves(), tuple.getUpdates(), tuple.getDeletes());
          } finally {
            onIncidentsRecursive.set(false);
          }
        } else {
          logger.warn("Received: unknown type: " + type + ": " + o + "; expected: " + TYPE_INCIDENTS);
        }

      } catch (Exception e) {
        logger.warn(e,e);
      }

    };

    DeliverCallback deliverCallback_Notifications = (consumerTag,delivery) -> {

      if (stopping) return;

      byte[] message = delivery.getBody();

      String appId = delivery.getProperties().getAppId();
      if (NullSafe.equals(appId,APP_ID)) {
        if (logger.isTraceEnabled()) {
          logger.trace("Ignoring message matching our appID=" + APP_ID);
        }
        return;
      }

      try {

        String type = delivery.getProperties().getType();
        Object o = deserialize(message);

        if (NullSafe.equals(type, TYPE_NOTIFICATIONS)) {
          NotificationsTupleMqMsg tuple = (NotificationsTupleMqMsg) o;
          onNotificationsRecursive.set(true);
          try {
            logger.info("Received NotificationsTupleMqMsg: " + tuple.getSaves().size() 
                + " saves, " + tuple.getUpdates().size() + " updates, " + tuple.getDeletes().size() + " deletes");
            for (Notification n : tuple.getSaves()) {
              // Each notification's queue shows only its unid, with "null" when there is no queue;
              // the owner credential attached in deserialize is not logged here.
              logger.info(Logging.logPrefix(n) + "Save: unid=" + n.getUnid() + ", type=" + n.getType() 
                  + ", subject=" + n.getSubject() + ", body=" + n.getBody()
                  + " queue=" + (n.getQueue() == null ? "null" : n.getQueue().getUnid()));
            }
            for (Notification n : tuple.getUpdates()) {
              logger.info(Logging.logPrefix(n) + "Update: unid=" + n.getUnid() + ", type=" + n.getType() 
                  + ", subject=" + n.getSubject() + ", body=" + n.getBody()
                  + " queue=" + (n.getQueue() == null ? "null" : n.getQueue().getUnid()));
            }
            for (Notification n : tuple.getDeletes()) {
              logger.info(Logging.logPrefix(n) + "Delete: unid=" + n.getUnid() + ", type=" + n.getType() 
                  + ", subject=" + n.getSubject() + ", body=" + n.getBody()
                  + " queue=" + (n.getQueue() == null ? "null" : n.getQueue().getUnid()));
            }
            // The notification queues already carry owner credentials, attached during deserialize
            // from the tuple's unid-to-username map.
            daemonGlobals.driverCoordinator.onNotifications(tuple.getSaves(), tuple.getUpdates(), tuple.getDeletes());
          } finally {
            onNotificationsRecursive.set(false);
          }
        } else {
          logger.warn("Received: unknown type: " + type + ": " + o + "; expected: " + TYPE_NOTIFICATIONS);
        }

      } catch (Exception e) {
        logger.warn(e,e);
      }

    };
    
    DeliverCallback deliverCallback_PolicyAssertions = (consumerTag,delivery) -> {

      if (stopping) return;

      byte[] message = delivery.getBody();

      String appId = delivery.getProperties().getAppId();
      if (NullSafe.equals(appId,APP_ID)) {
        if (logger.isTraceEnabled()) {
          logger.trace("Ignoring message matching our appID=" + APP_ID);
        }
        return;
      }

      try {

        String type = delivery.getProperties().getType();
        Object o = deserialize(message);

        if (NullSafe.equals(type, TYPE_POLICY_ASSERTIONS)) {
          
          PolicyAssertionMqMsg m = (PolicyAssertionMqMsg) o;

          onPolicyAssertionsRecursive.set(true);
          try {
            
            logger.info(m.getLogPrefix() + "Received PolicyAssertionMqMsg: policy=" + m.getPolicy()
                + " state=" + m.getState());
            
            // The session is opened per message and closed in the finally below; the commit comes
            // only after executePolicyAssertion has finished.
            Session session = dbFacade.openSession();
            try {

              Policy policy;
              // A unid means the policy exists in the database and is loaded by id; without one
              // the sender's policy was temporary, so only its name, tag and uuid travel and a
              // transient Policy is rebuilt from them.
              if (m.getPolicy().getUnid() != null) {
                logger.info(m.getLogPrefix() + "Loading policy from: " + m.getPolicy());
                policy = session.get(Policy.class, m.getPolicy().getUnid());
              } else {
                logger.info(m.getLogPrefix() + "Constructing temporary policy from: " + m.getPolicy());
                policy = new Policy();
                policy.setName(m.getPolicy().getName());
                policy.setTag(m.getPolicy().getTag());
                policy.setUuid(m.getPolicy().getUuid());
              }

              PolicyActionContext context = new PolicyActionContext();
              // Marks the rebuilt policy as temporary exactly when it has no database id, so the
              // branch above and this flag always agree.
              context.temporary = policy.getUnid() == null;

              daemonGlobals.driverCoordinator.executePolicyAssertion(
                  policy,
                  context,
                  m.getState(),
                  m.getAssertion(),
                  new SessionHolder(dbFacade,session),
                  m.getLogPrefix()
              );

              // Commits any work executePolicyAssertion started in the session; if it threw, this
              // is skipped and the session is only closed.
              DbFacade.flushAndCommitIfTransactionActive(session);

            } finally {
              DbFacade.closeSession(logger,session);
            }
            
          } finally {
            onPolicyAssertionsRecursive.set(false);
          }
          
        } else {
          logger.warn("Received: unknown type: " + type + ": " + o + "; expected: " + TYPE_POLICY_ASSERTIONS);
        }

      } catch (Exception e) {
        logger.warn(e,e);
      }

    };

    DeliverCallback deliverCallback_SyncEvts = (consumerTag,delivery) -> {

      if (stopping) return;

      byte[] message = delivery.getBody();

      String appId = delivery.getProperties().getAppId();
      if (NullSafe.equals(appId,APP_ID)) {
        if (logger.isTraceEnabled()) {
          logger.trace("Ignoring message matching our appID=" + APP_ID);
        }
        return;
      }

      try {

        String type = delivery.getProperties().getType();
        Object o = deserialize(message);

        if (NullSafe.equals(type,TYPE_SYNC_EVTS)) {
          onCallBackSyncEvts((List<SyncEvt>) o);
        } else {
          logger.warn("Received: unknown type: " + type + ": " + o + "; expected: " + TYPE_SYNC_EVTS);
        }

      } catch (Exception e) {
        logger.warn(e,e);
      }
    };

    // --  --  --  --

    DeliverCallback deliverCallback_TemporaryPolicy = (consumerTag,delivery) -> {

      if (stopping) return;

      byte[] message = delivery.getBody();

      String appId = delivery.getProperties().getAppId();
      if (NullSafe.equals(appId,APP_ID)) {
        if (logger.isTraceEnabled()) {
          logger.trace("Ignoring message matching our appID=" + APP_ID);
        }
        return;
      }

      try {

        String type = delivery.getProperties().getType();
        Object o = deserialize(message);

        if (NullSafe.equals(type,TYPE_TEMPORARY_POLICY)) {
          // Handled only where a PolicyDriver runs; other tasks receive the same broadcast and
          // drop it inside onCallBackTemporaryPolicy.
          onCallBackTemporaryPolicy((SerializableTemporaryPolicy) o);
        } else {
          logger.warn("Received: unknown type: " + type + ": " + o + "; expected: " + TYPE_TEMPORARY_POLICY);
        }

      } catch (Exception e) {
        logger.warn(e,e);
      }
    };

    DeliverCallback deliverCallback_DiscoveryReq = (consumerTag,delivery) -> {

      if (stopping) return;

      byte[] message = delivery.getBody();

      String appId = delivery.getProperties().getAppId();
      if (NullSafe.equals(appId,APP_ID)) {
        if (logger.isTraceEnabled()) {
          logger.trace("Ignoring message matching our appID=" + APP_ID);
        }
        return;
      }

      try {

        String type = delivery.getProperties().getType();
        Object o = deserialize(message);

        if (NullSafe.equals(type,TYPE_DISCOVERY_REQ)) {
          // Every task with this consumer receives each request; only one holding the controller
          // answers, the others stay silent.
          onCallBackDiscoveryReq((DiscoveryReqMqMsg) o);
        } else {
          logger.warn("Received: unknown type: " + type + ": " + o + "; expected: " + TYPE_DISCOVERY_REQ);
        }

      } catch (Exception e) {
        logger.warn(e,e);
      }
    };

    DeliverCallback deliverCallback_DiscoveryResp = (consumerTag,delivery) -> {

      if (stopping) return;

      byte[] message = delivery.getBody();

      String appId = delivery.getProperties().getAppId();
      if (NullSafe.equals(appId,APP_ID)) {
        if (logger.isTraceEnabled()) {
          logger.trace("Ignoring message matching our appID=" + APP_ID);
        }
        return;
      }

      try {

        String type = delivery.getProperties().getType();
        Object o = deserialize(message);

        if (NullSafe.equals(type,TYPE_DISCOVERY_RESP)) {
          // Responses are broadcast to all tasks; onCallBackDiscoveryResp keeps only those whose
          // origin appId is this task's.
          onCallBackDiscoveryResp((DiscoveryRespMqMsg) o);
        } else {
          logger.warn("Received: unknown type: " + type + ": " + o + "; expected: " + TYPE_DISCOVERY_RESP);
        }

      } catch (Exception e) {
        logger.warn(e,e);
      }
    };

    // --  --  --  --

    if (NullSafe.equals(rabbitMqDriverConfig.getProduceEvts(),true) || NullSafe.equals(rabbitMqDriverConfig.getConsumeEvts(),true)) {
      // The exchange is declared whenever a kind is produced or consumed, because publishing to an
      // exchange the broker does not know closes the publish channel.
      String exchangeName = EXCHANGE_NAME_EVTS;
      boolean produce = NullSafe.equals(rabbitMqDriverConfig.getProduceEvts(),true);
      boolean consume = NullSafe.equals(rabbitMqDriverConfig.getConsumeEvts(),true);
      if (logger.isDebugEnabled()) {
        logger.debug("Opening exchange for:" + (produce ? " produce" : "") + (consume ? " consume" : "") + ": " + exchangeName);
      }
      // Fanout exchanges ignore the routing key, so any value binds the queue to every message.
      String ROUTING_KEY = "";
      channel.exchangeDeclare(EXCHANGE_NAME_EVTS, BuiltinExchangeType.FANOUT);
      // The no-argument declare creates a server-named queue that is exclusive, auto-delete and
      // non-durable, so each task gets its own copy of every message and the queue disappears with
      // the connection.
      String queueName = channel.queueDeclare().getQueue();
      // The queue is bound even when this task only produces; it is consumed only when consume is
      // set.
      channel.queueBind(queueName, EXCHANGE_NAME_EVTS, ROUTING_KEY);
      if (consume) {
        try {
          // autoAck is true: the broker counts a message as delivered once sent, so a message
          // whose callback fails is not redelivered.
          channel.basicConsume(queueName,true,deliverCallback_Evts,consumerTag -> {});
        } catch (IOException e) {
          // A failed consume is logged and startup continues, so the other kinds still work while
          // this one receives nothing; declare failures above are not caught and abort startup.
          logger.error("basicConsume: " + exchangeName + ": " + e);
        }
      }
    }

    //--

    if (NullSafe.equals(rabbitMqDriverConfig.getProduceDevStateRecords(),true) || NullSafe.equals(rabbitMqDriverConfig.getConsumeDevStateRecords(),true)) {
      String exchangeName = EXCHANGE_NAME_DEV_STATE_RECORDS;
      boolean produce = NullSafe.equals(rabbitMqDriverConfig.getProduceDevStateRecords(),true);
      boolean consume = NullSafe.equals(rabbitMqDriverConfig.getConsumeDevStateRecords(),true);
      if (logger.isDebugEnabled()) {
        logger.debug("Opening exchange for:" + (produce ? " produce" : "") + (consume ? " consume" : "")  + ": " + exchangeName);
      }
      String ROUTING_KEY = "";
      channel.exchangeDeclare(EXCHANGE_NAME_DEV_STATE_RECORDS, BuiltinExchangeType.FANOUT);
      String queueName = channel.queueDeclare().getQueue();
      channel.queueBind(queueName, EXCHANGE_NAME_DEV_STATE_RECORDS, ROUTING_KEY);
      if (consume) {
        try {
          channel.basicConsume(queueName,true,deliverCallback_DevStateRecords,consumerTag -> {});
        } catch (IOException e) {
          logger.error("basicConsume: " + exchangeName + ": " + e);
        }
      }
    }

    //--

    if (NullSafe.equals(rabbitMqDriverConfig.getProduceDbChanges(),true) || NullSafe.equals(rabbitMqDriverConfig.getConsumeDbChanges(),true)) {
      String exchangeName = EXCHANGE_NAME_DB_CHANGES;
      boolean produce = NullSafe.equals(rabbitMqDriverConfig.getProduceDbChanges(),true);
      boolean consume = NullSafe.equals(rabbitMqDriverConfig.getConsumeDbChanges(),true);
      if (logger.isDebugEnabled()) {
        logger.debug("Opening exchange for:" + (produce ? " produce" : "") + (consume ? " consume" : "") + ": " + exchangeName);
      }
      String ROUTING_KEY = "";
      channel.exchangeDeclare(EXCHANGE_NAME_DB_CHANGES, BuiltinExchangeType.FANOUT);
      String queueName = channel.queueDeclare().getQueue();
      channel.queueBind(queueName, EXCHANGE_NAME_DB_CHANGES, ROUTING_KEY);
      if (consume) {
        try {
          channel.basicConsume(queueName,true,deliverCallback_DbChanges,consumerTag -> {});
        } catch (IOException e) {
          logger.error("basicConsume: " + exchangeName + ": " + e);
        }
      }
    }

    //--
    
    if (NullSafe.equals(rabbitMqDriverConfig.getProduceDevActions(),true) || NullSafe.equals(rabbitMqDriverConfig.getConsumeDevActions(),true)) {
      String exchangeName = EXCHANGE_NAME_DEV_ACTIONS;
      boolean produce = NullSafe.equals(rabbitMqDriverConfig.getProduceDevActions(),true);
      boolean consume = NullSafe.equals(rabbitMqDriverConfig.getConsumeDevActions(),true);
      if (logger.isDebugEnabled()) {
        logger.debug("Opening exchange for:" + (produce ? " produce" : "") + (consume ? " consume" : "") + ": " + exchangeName);
      }
      String ROUTING_KEY = "";
      // Device actions share the same per-task fanout pattern: every consuming task receives every
      // action, and onCallBackDevAction decides what runs locally.
      channel.exchangeDeclare(EXCHANGE_NAME_DEV_ACTIONS, BuiltinExchangeType.FANOUT);
      String queueName = channel.queueDeclare().getQueue();
      channel.queueBind(queueName, EXCHANGE_NAME_DEV_ACTIONS, ROUTING_KEY);
      if (consume) {
        try {
          channel.basicConsume(queueName,true,deliverCallback_DevActions,consumerTag -> {});
        } catch (IOException e) {
          logger.error("basicConsume: " + exchangeName + ": " + e);
        }
      }
    }

    if (NullSafe.equals(rabbitMqDriverConfig.getProduceIncidents(),true) || NullSafe.equals(rabbitMqDriverConfig.getConsumeIncidents(),true)) {
      String exchangeName = EXCHANGE_NAME_INCIDENTS;
      boolean produce = NullSafe.equals(rabbitMqDriverConfig.getProduceIncidents(),true);
      boolean consume = NullSafe.equals(rabbitMqDriverConfig.getConsumeIncidents(),true);
      if (logger.isDebugEnabled()) {
        logger.debug("Opening exchange for:" + (produce ? " produce" : "") + (consume ? " consume" : "") + ": " + exchangeName);
      }
      String ROUTING_KEY = "";
      channel.exchangeDeclare(EXCHANGE_NAME_INCIDENTS, BuiltinExchangeType.FANOUT);
      String queueName = channel.queueDeclare().getQueue();
      channel.queueBind(queueName, EXCHANGE_NAME_INCIDENTS, ROUTING_KEY);
      if (consume) {
        try {
          channel.basicConsume(queueName,true,deliverCallback_Incidents,consumerTag -> {});
        } catch (IOException e) {
          logger.error("basicConsume: " + exchangeName + ": " + e);
        }
      }
    }

    if (NullSafe.equals(rabbitMqDriverConfig.getProduceNotifications(),true) || NullSafe.equals(rabbitMqDriverConfig.getConsumeNotifications(),true)) {
      String exchangeName = EXCHANGE_NAME_NOTIFICATIONS;
      boolean produce = NullSafe.equals(rabbitMqDriverConfig.getProduceNotifications(),true);
      boolean consume = NullSafe.equals(rabbitMqDriverConfig.getConsumeNotifications(),true);
      if (logger.isDebugEnabled()) {
        logger.debug("Opening exchange for:" + (produce ? " produce" : "") + (consume ? " consume" : "") + ": " + exchangeName);
      }
      String ROUTING_KEY = "";
      channel.exchangeDeclare(EXCHANGE_NAME_NOTIFICATIONS, BuiltinExchangeType.FANOUT);
      String queueName = channel.queueDeclare().getQueue();
      channel.queueBind(queueName, EXCHANGE_NAME_NOTIFICATIONS, ROUTING_KEY);
      if (consume) {
        try {
          channel.basicConsume(queueName,true,deliverCallback_Notifications,consumerTag -> {});
        } catch (IOException e) {
          logger.error("basicConsume: " + exchangeName + ": " + e);
        }
      }
    }

    if (NullSafe.equals(rabbitMqDriverConfig.getProducePolicyAssertions(),true) || NullSafe.equals(rabbitMqDriverConfig.getConsumePolicyAssertions(),true)) {
      String exchangeName = EXCHANGE_NAME_POLICY_ASSERTIONS;
      boolean produce = NullSafe.equals(rabbitMqDriverConfig.getProducePolicyAssertions(),true);
      boolean consume = NullSafe.equals(rabbitMqDriverConfig.getConsumePolicyAssertions(),true);
      if (logger.isDebugEnabled()) {
        logger.debug("Opening exchange for:" + (produce ? " produce" : "") + (consume ? " consume" : "") + ": " + exchangeName);
      }
      String ROUTING_KEY = "";
      channel.exchangeDeclare(EXCHANGE_NAME_POLICY_ASSERTIONS, BuiltinExchangeType.FANOUT);
      String queueName = channel.queueDeclare().getQueue();
      channel.queueBind(queueName, EXCHANGE_NAME_POLICY_ASSERTIONS, ROUTING_KEY);
      if (consume) {
        try {
          // Received assertions are executed against this task's database through a session in the
          // PolicyAssertions callback.
          channel.basicConsume(queueName,true,deliverCallback_PolicyAssertions,consumerTag -> {});
        } catch (IOException e) {
          logger.error("basicConsume: " + exchangeName + ": " + e);
        }
      }
    }
    
    if (NullSafe.equals(rabbitMqDriverConfig.getProduceSyncEvts(),true) || NullSafe.equals(rabbitMqDriverConfig.getConsumeSyncEvts(),true)) {
      String exchangeName = EXCHANGE_NAME_SYNC_EVTS;
      boolean produce = NullSafe.equals(rabbitMqDriverConfig.getProduceSyncEvts(),true);
      boolean consume = NullSafe.equals(rabbitMqDriverConfig.getConsumeSyncEvts(),true);
      if (logger.isDebugEnabled()) {
        logger.debug("Opening exchange for:" + (produce ? " produce" : "") + (consume ? " consume" : "") + ": " + exchangeName);
      }
      String ROUTING_KEY = "";
      channel.exchangeDeclare(EXCHANGE_NAME_SYNC_EVTS, BuiltinExchangeType.FANOUT);
      String queueName = channel.queueDeclare().getQueue();
      channel.queueBind(queueName, EXCHANGE_NAME_SYNC_EVTS, ROUTING_KEY);
      if (consume) {
        try {
          channel.basicConsume(queueName,true,deliverCallback_SyncEvts,consumerTag -> {});
        } catch (IOException e) {
          logger.error("basicConsume: " + exchangeName + ": " + e);
        }
      }
    }

    if (NullSafe.equals(rabbitMqDriverConfig.getProduceTemporaryPolicies(),true) || NullSafe.equals(rabbitMqDriverConfig.getConsumeTemporaryPolicies(),true)) {
      String exchangeName = EXCHANGE_NAME_TEMPORARY_POLICY;
      boolean produce = NullSafe.equals(rabbitMqDriverConfig.getProduceTemporaryPolicies(),true);
      boolean consume = NullSafe.equals(rabbitMqDriverConfig.getConsumeTemporaryPolicies(),true);
      if (logger.isDebugEnabled()) {
        logger.debug("Opening exchange for:" + (produce ? " produce" : "") + (consume ? " consume" : "") + ": " + exchangeName);
      }
      String ROUTING_KEY = "";
      channel.exchangeDeclare(EXCHANGE_NAME_TEMPORARY_POLICY, BuiltinExchangeType.FANOUT);
      String queueName = channel.queueDeclare().getQueue();
      channel.queueBind(queueName, EXCHANGE_NAME_TEMPORARY_POLICY, ROUTING_KEY);
      if (consume) {
        try {
          // Only tasks with a PolicyDriver act on these; consuming elsewhere is harmless because
          // the callback returns early.
          channel.basicConsume(queueName,true,deliverCallback_TemporaryPolicy,consumerTag -> {});
        } catch (IOException e) {
          logger.error("basicConsume: " + exchangeName + ": " + e);
        }
      }
    }

    if (NullSafe.equals(rabbitMqDriverConfig.getProduceDiscoveryReq(),true) || NullSafe.equals(rabbitMqDriverConfig.getConsumeDiscoveryReq(),true)) {
      String exchangeName = EXCHANGE_NAME_DISCOVERY_REQ;
      boolean produce = NullSafe.equals(rabbitMqDriverConfig.getProduceDiscoveryReq(),true);
      boolean consume = NullSafe.equals(rabbitMqDriverConfig.getConsumeDiscoveryReq(),true);
      if (logger.isDebugEnabled()) {
        logger.debug("Opening exchange for:" + (produce ? " produce" : "") + (consume ? " consume" : "") + ": " + exchangeName);
      }
      String ROUTING_KEY = "";
      // A task that calls discover needs produceDiscoveryReq; a task that answers needs
      // consumeDiscoveryReq and produceDiscoveryResp.
      channel.exchangeDeclare(EXCHANGE_NAME_DISCOVERY_REQ, BuiltinExchangeType.FANOUT);
      String queueName = channel.queueDeclare().getQueue();
      channel.queueBind(queueName, EXCHANGE_NAME_DISCOVERY_REQ, ROUTING_KEY);
      if (consume) {
        try {
          channel.basicConsume(queueName,true,deliverCallback_DiscoveryReq,consumerTag -> {});
        } catch (IOException e) {
          logger.error("basicConsume: " + exchangeName + ": " + e);
        }
      }
    }

    if (NullSafe.equals(rabbitMqDriverConfig.getProduceDiscoveryResp(),true) || NullSafe.equals(rabbitMqDriverConfig.getConsumeDiscoveryResp(),true)) {
      String exchangeName = EXCHANGE_NAME_DISCOVERY_RESP;
      boolean produce = NullSafe.equals(rabbitMqDriverConfig.getProduceDiscoveryResp(),true);
      boolean consume = NullSafe.equals(rabbitMqDriverConfig.getConsumeDiscoveryResp(),true);
      if (logger.isDebugEnabled()) {
        logger.debug("Opening exchange for:" + (produce ? " produce" : "") + (consume ? " consume" : "") + ": " + exchangeName);
      }
      String ROUTING_KEY = "";
      // The requesting task must consume this exchange too, or discover always waits out its full
      // 35 s timeout.
      channel.exchangeDeclare(EXCHANGE_NAME_DISCOVERY_RESP, BuiltinExchangeType.FANOUT);
      String queueName = channel.queueDeclare().getQueue();
      channel.queueBind(queueName, EXCHANGE_NAME_DISCOVERY_RESP, ROUTING_KEY);
      if (consume) {
        try {
          channel.basicConsume(queueName,true,deliverCallback_DiscoveryResp,consumerTag -> {});
        } catch (IOException e) {
          logger.error("basicConsume: " + exchangeName + ": " + e);
        }
      }
    }

    logger.info(String.format("Started %s in %s",NAME,Logging.formatElapsedTime(start)));
  }

  /* Stopping sequence / destructor */
  @Override
  public void stop() {

    // The stopping flag makes a second call return immediately, so stop runs at most once per
    // driver.
    if (stopping) return;
    // Set before anything is torn down, so the shutdown listeners stay quiet and in-flight
    // callbacks and hooks return early during the aborts below.
    stopping = true;

    long start = System.currentTimeMillis();

    logger.info(String.format("Stopping %s...",NAME));

    try {
      if (executor != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("shutting down scheduledExecutorService");
        }
        // shutdownNow interrupts the publish thread and discards publishes still queued, so
        // messages not yet sent when stop begins are lost.
        executor.shutdownNow();
      }
    } catch (Exception e) {
      logger.warn(e,e);
    }

    // Abort (not close) the channels and connection, skipping the orderly AMQP close handshake.
    if (channel != null) {
      try {
        // abort closes without waiting for the broker's reply and ignores errors; the field is
        // cleared in finally whether or not abort succeeded.
        channel.abort();
      } catch (Exception e) {
        logger.warn("abort failed: " + e);
      } finally {
        channel = null;
      }
    }
    if (publishChannel != null) {
      try {
        publishChannel.abort();
      } catch (Exception e) {
        logger.warn("abort failed: " + e);
      } finally {
        // Clearing the field leaves ensurePublishChannel with no channel to reuse after stop.
        publishChannel = null;
      }
    }
    if (connection != null) {
      try {
        // Aborting the connection also ends its automatic recovery, so it does not reconnect after
        // stop.
        connection.abort();
      } catch (Exception e) {
        logger.warn("abort failed: " + e);
      } finally {
        connection = null;
      }
    }

    logger.info(String.format("Stopped %s in %s.",NAME,Logging.formatElapsedTime(start)));
  }

  /** Waits SYNCHRONOUSLY for acknowledgement that this driver has stopped. */
  @Override
  public void join(int millis) throws InterruptedException {
    // join is only meaningful after stop, because only stop shuts the executor down; calling it
    // first throws.
    if (!stopping) throw new IllegalStateException("Not stopping");
    if (executor != null) {
      // A zero argument means wait up to 5000 ms; the result of awaitTermination is ignored, so
      // join returns after the wait even if publishes are still running.
      executor.awaitTermination(millis == 0 ? 5000 : millis, TimeUnit.MILLISECONDS);
    }
  }

  // --  --  --  --  --  --

  private void onCallBackEvts(@NonNull List<Evt> evts) throws Exception {
    // Logging happens before dispatch, so every received event is logged at debug even if the
    // coordinator later throws.
    for (Evt evt : evts) {
      if (logger.isDebugEnabled()) {
        logger.debug(logPrefix(evt.getEvtDevRef(), evt.getEvtAccountRef()) + ("Received: " + Logging.evtToString(evt)));
      }
    }
    // Guards only this thread; events produced on other threads during the dispatch are still
    // published normally.
    onEvtsRecursive.set(true);
    try {
      daemonGlobals.driverCoordinator.onEvts(evts);
    } finally {
      onEvtsRecursive.set(false);
    }
  }

  private void onCallBackSyncEvts(@NonNull List<SyncEvt> syncEvts) throws Exception {
    if (logger.isDebugEnabled()) {
      logger.debug("Received: " + syncEvts.size() + " SyncEvts");
    }
    onSyncEvtsRecursive.set(true);
    try {
      // The list is handed over as received; the flag stops this task's onSyncEvts from sending it
      // back out.
      daemonGlobals.driverCoordinator.onSyncEvts(syncEvts);
    } finally {
      onSyncEvtsRecursive.set(false);
    }
  }
  
  private void onCallBackDevAction(@NonNull DevActionMqMsg m) throws Exception {

    if (logger.isDebugEnabled()) {
      logger.debug(logPrefix(m.getDev(),null) + ("Received: DevActionType."+m.getDevActionType() + " " +m.getDev()));
    }

    onDevActionRecursive.set(true);
    
    // Switches validation to headless mode before the coordinator applies the action on this
    // consumer thread.
    HeadlessValidationMgr.setHeadless(true);
    
    // The holder owns the session for this message and is closed in finally on every path,
    // including the not-found exceptions below.
    SessionHolder sessionHolder = new SessionHolder(dbFacade,true);
    try {
     
      Session session = sessionHolder.getOrOpenSession();
      
      // load returns a Hibernate reference by id without checking that the row exists; a missing
      // dev only fails when the coordinator first uses it.
      Dev dev = session.load(Dev.class,m.getDev().getUnid());

      // --  --  --  --  --  --

      if (m.getArgs() != null && m.getArgs().getType() == DevActionParamsType.SOFTWARE_UPDATE) {
        // The deserialized software update is a detached copy; it is swapped for the instance this
        // session loads by unid so the action works with current database state.
        SoftwareUpdateDevActionParams softwareUpdateParams = (SoftwareUpdateDevActionParams) m.getArgs();
        if (softwareUpdateParams.getSoftwareUpdate() != null) {
          SoftwareUpdate softwareUpdateReloaded = session.get(SoftwareUpdate.class,softwareUpdateParams.getSoftwareUpdate().getUnid());
          if (softwareUpdateReloaded == null) {
            // A unid absent from this task's database aborts the action; the exception reaches the
            // delivery callback and is logged as a warning.
            throw new Exception("SoftwareUpdate not found: " + softwareUpdateParams.getSoftwareUpdate().getUnid());
          } else {
            logger.info("onCallBackDevAction: " + logPrefix(dev) + "SoftwareUpdateDevActionParams: reloaded" + new SoftwareUpdateRef(softwareUpdateParams.getSoftwareUpdate()) + " to " + new SoftwareUpdateRef(softwareUpdateReloaded));
            softwareUpdateParams.setSoftwareUpdate(softwareUpdateReloaded);
          }
        }
      }

      // Device file transfers get the same reload, shared through the public static helper below.
      if (m.getArgs() != null && m.getArgs().getType() == DevActionParamsType.DEVICE_FILE_TRANSFER) {
        reloadRefBackedDeviceFile(session,logPrefix(dev),(DeviceFileTransferDevActionParams) m.getArgs());
      }
      
      // --  --  --  --  --  --
      
      daemonGlobals.driverCoordinator.executeDevAction(sessionHolder,m.getDevActionType(), dev,m.getArgs());

      // Commits only after the coordinator finished without throwing; a failure leaves the
      // transaction uncommitted when the session is closed.
      DbFacade.flushAndCommitIfTransactionActive(session);
      
    } finally {
      // The recursion flag is cleared before the session closes; HeadlessValidationMgr's setting
      // is not reset here.
      onDevActionRecursive.set(false);
      sessionHolder.closeSession();
    }
  }

  public static void reloadRefBackedDeviceFile(
      @NonNull Session session,
      String logPrefix,
      @NonNull DeviceFileTransferDevActionParams params) throws Exception {
    // --  --  --  --  --  --
    if (params.getDeviceFile() == null) return;
    // Captured before the swap so the log line can show both the received reference and the
    // reloaded one.
    DeviceFileRef before = new DeviceFileRef(params.getDeviceFile());
    // get returns null for a missing row, unlike load, which lets the not-found case be reported
    // here with the unid.
    DeviceFile deviceFileReloaded = session.get(DeviceFile.class, params.getDeviceFile().getUnid());
    if (deviceFileReloaded == null) {
      throw new Exception("DeviceFile not found: " + params.getDeviceFile().getUnid());
    } else {
      logger.info("reloadRefBackedDeviceFile: " + logPrefix + "DeviceFileTransferDevActionParams: reloaded" + before + " to " + new DeviceFileRef(deviceFileReloaded));
      params.setDeviceFile(deviceFileReloaded);
    }
  }

  private void onCallBackDevStateRecords(@NonNull DevStateRecordsMqMsg m) throws Exception {

    if (logger.isDebugEnabled()) {
      logger.debug("Received: DevStateRecords: " + m.getDevStateRecordDevUnidsToTags().keySet());
    }

    onDevStateRecordsRecursive.set(true);
    try {
      // The map is passed on unchanged; this task's onDevStateRecords skips republishing it while
      // the flag is set.
      daemonGlobals.driverCoordinator.onDevStateRecords(m.getDevStateRecordDevUnidsToTags());
    } finally {
      onDevStateRecordsRecursive.set(false);
    }
  }

  private void onCallbackDbChanges(@NonNull List<DbChangeMqElement> m) throws Exception {
    
    // Each queue element is converted back to a DbChange before dispatch, so the coordinator sees
    // the same type on every task; a failed conversion skips the dispatch for the whole batch.
    List<DbChange> changes = new ArrayList<DbChange>();
    for(DbChangeMqElement e : m) {
      changes.add(e.toDbChange());
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Received: DbChanges: " + Logging.dbChangesToString(changes));
    }

    // The flag is set only after conversion, so conversion failures never leave it set.
    onDbChangesRecursive.set(true);
    try {
      daemonGlobals.driverCoordinator.onDbChanges(changes);
    } finally {
      onDbChangesRecursive.set(false);
    }
  }

  // --  --  --  --  --  --

  @Override
  public void executeDevAction(
      @NotNull SessionHolder sessionHolder,
      @NotNull DevActionType devActionType,
      @NotNull Dev dev,
      DevActionParams args) throws Exception {

    // Returns without error when publishing is off or stopping, so the caller cannot tell whether
    // the action was sent.
    if (stopping) {
      return;
    }

    if (!NullSafe.equals(rabbitMqDriverConfig.getProduceDevActions(),true)) {
      return;
    }

    // Skips republishing an action this thread is currently applying from the queue, which would
    // otherwise bounce between tasks.
    if (NullSafe.equals(onDevActionRecursive.get(),true)) {
      return;
    }

    try {
      // The dev is reduced to an EvtDevRef so only its reference travels; the receiver loads the
      // dev from its own database by unid.
      DevActionMqMsg m = new DevActionMqMsg(devActionType, new EvtDevRef(dev), args);
      byte[] message = serialize(m);
      // Hands off to the executor; the debug line below only confirms queuing, not delivery.
      basicPublishAsync(EXCHANGE_NAME_DEV_ACTIONS, "",
        new AMQP.BasicProperties.Builder().appId(APP_ID).type(TYPE_DEV_ACTION).build(), message);
      if (logger.isDebugEnabled()) {
        logger.debug(logPrefix(dev) + "executeDevAction: " + ("Sent: DevActionType." + devActionType + " " + m.getDev()));
      }
    } catch (Exception e) {
      // Serialization or queuing errors are logged and swallowed, so executeDevAction never throws
      // for a failed publish.
      logger.error(logPrefix(dev) + "executeDevAction: publish failed: " + e, e);
    }
  }

  // --  --  --  --  --  --

  /**
   * Publishes a discovery request and blocks waiting for a directed response from the
   * task that owns the parent dev's controller. Returns {@code null} when stopping,
   * when discovery requests are not produced, or while handling an incoming request.
   */
  @Override
  public List<DevDiscoveryResult> discover(
      @NonNull SessionHolder sessionHolder,
      @NonNull Dev parentDev,
      @NonNull DevDiscoveryParams params) throws Exception {

    if (stopping) {
      return null;
    }
    if (!NullSafe.equals(rabbitMqDriverConfig.getProduceDiscoveryReq(),true)) {
      return null;
    }
    if (NullSafe.equals(onDiscoveryRecursive.get(),true)) {
      // We're currently processing an incoming discovery req.
      return null;
    }

    // The random id ties the response back to this call; the pending entry is registered before
    // publishing so a response that arrives before the await below is still matched.
    String requestId = UUID.randomUUID().toString();
    PendingRemoteDiscovery pending = new PendingRemoteDiscovery();
    pendingRemoteDiscoveries.put(requestId,pending);

    try {
      DiscoveryReqMqMsg m = new DiscoveryReqMqMsg(requestId,APP_ID,new EvtDevRef(parentDev),params);
      // The request also carries APP_ID as origin, which the answering task copies into its
      // response so the broadcast reaches only this waiter.
      basicPublishAsync(EXCHANGE_NAME_DISCOVERY_REQ, "",
        new AMQP.BasicProperties.Builder().appId(APP_ID).type(TYPE_DISCOVERY_REQ).build(), serialize(m));
      if (logger.isDebugEnabled()) {
        logger.debug(logPrefix(parentDev) + "discover: Sent: DiscoveryReq requestId=" + requestId);
      }

      // Blocks the calling thread up to 35 s; the latch counts down on the first matching
      // response, either results or an error.
      boolean completed = pending.latch.await(DISCOVERY_REMOTE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
      if (!completed) {
        // Example: with no task holding the controller, every receiver stays silent and this
        // throws after 35000 ms.
        throw new Exception("discover: timed out after " + DISCOVERY_REMOTE_TIMEOUT_MILLIS
          + "ms waiting for remote DiscoveryResp for " + new EvtDevRef(parentDev));
      }
      // A non-empty error string from the remote task becomes an exception here; an empty one
      // counts as success.
      if (pending.exception != null && !pending.exception.isEmpty()) {
        throw new Exception("discover: remote task reported: " + pending.exception);
      }
      // A successful response with no results list yields an empty list, so callers never receive
      // null once a response was matched.
      return pending.results != null ? pending.results : new ArrayList<>();
    } finally {
      // Removal in finally covers success, timeout and error alike, so the map never keeps entries
      // for finished calls.
      pendingRemoteDiscoveries.remove(requestId);
    }
  }

  /**
   * Publishes a serializable snapshot of a temporary policy so that the task running
   * {@link z9.drivers.policy.PolicyDriver} can register it. Returns {@code true} if the
   * message was sent.
   */
  public boolean publishTemporaryPolicy(
      @NonNull TemporaryPolicyKey key,
      @NonNull Policy policy,
      String logPrefix) {

    // Returns false rather than throwing, so callers can branch on whether the policy was sent.
    if (stopping) return false;
    if (!NullSafe.equals(rabbitMqDriverConfig.getProduceTemporaryPolicies(),true)) {
      return false;
    }

    // Only single-assertion policies are sent, since the message carries one assertion; for
    // example a policy with two assertions logs a warning and returns false.
    if (policy.getAssertions().size() != 1) {
      logger.warn(logPrefix + "publishTemporaryPolicy: expected exactly one assertion, got "
          + policy.getAssertions().size() + "; not sending");
      return false;
    }
    PolicyAssertion only = policy.getAssertions().iterator().next();
    // deProxy removes any Hibernate proxy before the instanceof test, which a proxy subclass could
    // otherwise fail.
    if (!(ObjectModel.deProxy(only) instanceof DevAspectStatePolicyAssertion)) {
      logger.warn(logPrefix + "publishTemporaryPolicy: assertion is not a DevAspectStatePolicyAssertion; not sending");
      return false;
    }

    try {
      // Replace the expression with an empty stub; the receiving side rebuilds it
      // from the dev unid carried in the message.
      DevAspectStatePolicyAssertion assertion = ObjectModel.proxySafeCast(
          only,DevAspectStatePolicyAssertion.class);
      assertion.setDevExpression(new DevExpression());
      // A policy without an account sends a null unid, and the receiver then leaves the account
      // unset.
      Integer accountUnid = policy.getAccount() == null ? null : policy.getAccount().getUnid();
      // The key's property goes as its enum name and is turned back with valueOf on receipt; a
      // null property stays null on both ends.
      SerializableTemporaryPolicy m = new SerializableTemporaryPolicy(
          policy.getName(),
          policy.getEvalOrder(),
          policy.getPolicyPriority(),
          policy.getExpires(),
          accountUnid,
          key.devUnid,
          key.devAspect,
          key.property == null ? null : key.property.name(),
          assertion,
          logPrefix);

      basicPublishAsync(EXCHANGE_NAME_TEMPORARY_POLICY, "",
          new AMQP.BasicProperties.Builder().appId(APP_ID).type(TYPE_TEMPORARY_POLICY).build(),
          serialize(m));

      logger.info(logPrefix + "publishTemporaryPolicy: Sent: SerializableTemporaryPolicy: devUnid=" + key.devUnid
          + " property=" + key.property + " policy=" + policy.getName());
      // true means the message was queued for publishing, not that the broker or any PolicyDriver
      // received it.
      return true;
    } catch (Exception e) {
      logger.error(logPrefix + "publishTemporaryPolicy: publish failed: " + e,e);
      return false;
    }
  }

  private void onCallBackTemporaryPolicy(@NonNull SerializableTemporaryPolicy m) throws Exception {

    if (logger.isDebugEnabled()) {
      logger.debug("Received: SerializableTemporaryPolicy: devUnid=" + m.getDevUnid()
          + " property=" + m.getDevAspectStateProperty());
    }

    // Only the task actually running PolicyDriver handles this; everyone
    // else receives the broadcast and ignores it.
    PolicyDriver policyDriver = daemonGlobals.driverContainers.findDriver(PolicyDriver.class);
    // Returning here, not throwing, is what lets every non-policy task receive the broadcast
    // quietly.
    if (policyDriver == null) {
      if (logger.isTraceEnabled()) {
        logger.trace("onCallBackTemporaryPolicy: no PolicyDriver in this task, ignoring");
      }
      return;
    }

    // Both values are required to rebuild the expression and the key; either missing ends handling
    // with a warning.
    if (m.getAssertion() == null || m.getDevUnid() == null) {
      logger.warn(m.getLogPrefix() + "onCallBackTemporaryPolicy: missing assertion or devUnid, ignoring");
      return;
    }

    SessionHolder sessionHolder = new SessionHolder(dbFacade);
    try {
      Session session = sessionHolder.getOrOpenSession();
      // A dev unknown to this task's database ends handling; the session is still closed in
      // finally because the return runs through it.
      Dev dev = session.get(Dev.class,m.getDevUnid());
      if (dev == null) {
        logger.warn(m.getLogPrefix() + "onCallBackTemporaryPolicy: no Dev for unid " + m.getDevUnid() + ", ignoring");
        return;
      }

      DevAspectStatePolicyAssertion assertion = m.getAssertion();
      // Rebuilds the expression the sender replaced with an empty one, now pointing at the dev
      // loaded here.
      assertion.setDevExpression(new DevExpression(dev));

      Policy policy = new Policy();
      policy.setName(m.getName());
      policy.setEnabled(true);
      // A null eval order leaves the Policy's own default in place instead of overwriting it with
      // null.
      if (m.getEvalOrder() != null) policy.setEvalOrder(m.getEvalOrder());
      policy.setPolicyPriority(m.getPolicyPriority());
      policy.setExpires(m.getExpires());
      // Looked up by unid in this task's database; a missing account leaves the policy's account
      // null, because get returns null.
      if (m.getAccountUnid() != null) {
        policy.setAccount(session.get(Account.class,m.getAccountUnid()));
      }
      policy.getAssertions().add(assertion);

      // Fully load the policy and its assertion
      PolicyDriver.fullyLoad(dbFacade.getDbMgr().getObjectModel(),policy);

      // fullyLoad runs first, while the session is still open, so the stored policy holds loaded
      // state after the session closes in finally; an unknown property name makes valueOf throw,
      // which the delivery callback logs.
      policyDriver.addTemporaryPolicy(
          new TemporaryPolicyKey(
              m.getDevUnid(),
              m.getDevAspect(),
              m.getDevAspectStateProperty() == null ? null : DevAspectStateProperty.valueOf(m.getDevAspectStateProperty())),
          policy);

      logger.info(m.getLogPrefix() + "onCallBackTemporaryPolicy: added temporary policy: " + policy.getName());
    } finally {
      sessionHolder.closeSession();
    }
  }

  private void onCallBackDiscoveryReq(@NonNull DiscoveryReqMqMsg m) throws Exception {

    if (logger.isDebugEnabled()) {
      logger.debug("Received: DiscoveryReq requestId=" + m.getRequestId() + " parentDev=" + m.getParentDev());
    }

    // A task that does not produce responses ignores requests entirely, so the requester can time
    // out if no answering task exists.
    if (!NullSafe.equals(rabbitMqDriverConfig.getProduceDiscoveryResp(),true)) {
      return;
    }

    // Prevents the coordinator's discover from reaching this driver's discover on the same thread
    // and publishing a new request.
    onDiscoveryRecursive.set(true);
    HeadlessValidationMgr.setHeadless(true);

    SessionHolder sessionHolder = new SessionHolder(dbFacade,true);
    try {

      Session session = sessionHolder.getOrOpenSession();
      // A reference without a database check; a missing parent dev fails inside the coordinator
      // and takes the error-response path below.
      Dev parentDev = session.load(Dev.class,m.getParentDev().getUnid());

      // A DevOfflineException means this task doesn't hold the controller; stay
      // silent so the owning task can respond.
      List<DevDiscoveryResult> results;
      try {
        // DevOfflineException is caught separately so a task without the controller sends nothing;
        // any other exception goes to the outer catch and is answered with an error.
        results = daemonGlobals.driverCoordinator.discover(sessionHolder,parentDev,m.getParams());
      } catch (DevOfflineException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("onCallBackDiscoveryReq: controller not held by this task, staying silent: requestId=" + m.getRequestId());
        }
        return;
      }
      // Commits any database work the discovery did before the response is published.
      DbFacade.flushAndCommitIfTransactionActive(session);

      // Echoes the request id and origin appId so only the requesting task matches it; the null
      // third argument means no error.
      DiscoveryRespMqMsg resp = new DiscoveryRespMqMsg(m.getRequestId(),m.getOriginAppId(),null,results);
      basicPublishAsync(EXCHANGE_NAME_DISCOVERY_RESP, "",
        new AMQP.BasicProperties.Builder().appId(APP_ID).type(TYPE_DISCOVERY_RESP).build(), serialize(resp));
      if (logger.isDebugEnabled()) {
        logger.debug("onCallBackDiscoveryReq: Sent: DiscoveryResp requestId=" + m.getRequestId() + " results=" + results.size());
      }
    } catch (Exception e) {
      logger.warn("onCallBackDiscoveryReq: requestId=" + m.getRequestId() + ": " + e, e);
      // Send an error response so the waiting task fails fast instead of waiting out
      // the full timeout.
      try {
        // The error text is the exception message, or its toString when the message is null, so
        // the requester gets a non-empty reason instead of waiting out the 35 s timeout.
        DiscoveryRespMqMsg resp = new DiscoveryRespMqMsg(
            m.getRequestId(),
            m.getOriginAppId(),
            String.valueOf(e.getMessage() != null ? e.getMessage() : e.toString()),
            new ArrayList<>());
        basicPublishAsync(EXCHANGE_NAME_DISCOVERY_RESP, "",
          new AMQP.BasicProperties.Builder().appId(APP_ID).type(TYPE_DISCOVERY_RESP).build(), serialize(resp));
      } catch (Exception e2) {
        logger.warn("onCallBackDiscoveryReq: failed to publish error response: " + e2, e2);
      }
    } finally {
      // Runs on every path, including the silent return for DevOfflineException, so the flag and
      // session never outlive this message.
      onDiscoveryRecursive.set(false);
      sessionHolder.closeSession();
    }
  }

  private void onCallBackDiscoveryResp(@NonNull DiscoveryRespMqMsg m) {

    // Broadcast: only the requesting task has a pending entry for this requestId.
    if (!NullSafe.equals(m.getOriginAppId(),APP_ID)) {
      return;
    }
    // A response for a call that already timed out or finished finds no entry and is dropped.
    PendingRemoteDiscovery pending = pendingRemoteDiscoveries.get(m.getRequestId());
    if (pending == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("onCallBackDiscoveryResp: no pending request for requestId=" + m.getRequestId());
      }
      return;
    }
    // An error string wins over results; either way exactly one of the two fields is set before
    // the latch is released.
    if (m.getException() != null && !m.getException().isEmpty()) {
      pending.exception = m.getException();
    } else {
      pending.results = m.getResults();
    }
    // Counting down after the writes means the woken discover thread sees them; a second response
    // for the same id counts down an already released latch and changes only the fields.
    pending.latch.countDown();
    if (logger.isDebugEnabled()) {
      logger.debug("onCallBackDiscoveryResp: matched requestId=" + m.getRequestId());
    }
  }

  /**
   * Each DbChange is wrapped as a DbChangeMqElement and the whole list goes as one message;
   * receivers convert back in onCallbackDbChanges.
   */
  @Override
  public void onDbChanges(List<DbChange> changes) {

    if (stopping) return;

    // Unlike onEvts, the produce switch is checked before the recursion flag; either one alone
    // stops publishing.
    if (!NullSafe.equals(rabbitMqDriverConfig.getProduceDbChanges(),true)) {
      return;
    }

    if (NullSafe.equals(onDbChangesRecursive.get(),true)) {
      return;
    }

    try {
      List<DbChangeMqElement> m = new ArrayList<DbChangeMqElement>();
      for(DbChange c : changes) {
        m.add(new DbChangeMqElement(c));
      }
      byte[] message = serialize(m);
      basicPublishAsync(EXCHANGE_NAME_DB_CHANGES, "",
        new AMQP.BasicProperties.Builder().appId(APP_ID).type(TYPE_DB_CHANGES).build(), message);
      if (logger.isDebugEnabled()) {
        logger.debug("onDbChanges: " + ("Sent: DbChanges: " + Logging.dbChangesToString(changes)));
      }
    } catch (Exception e) {
      logger.error("onDbChanges: publish failed: " + e, e);
    }
  }

  /**
   * Sends the whole list as one message; an empty list is still published.
   */
  @Override
  public void onEvts(@NonNull List<Evt> evts) {

    if (stopping) return;

    if (NullSafe.equals(onEvtsRecursive.get(),true)) {
      return;
    }

    if (NullSafe.equals(rabbitMqDriverConfig.getProduceEvts(),true)) {
      try {
        byte[] message = serialize(evts);
        basicPublishAsync(EXCHANGE_NAME_EVTS, "",
          new AMQP.BasicProperties.Builder().appId(APP_ID).type(TYPE_EVTS).build(), message);
        if (logger.isDebugEnabled()) {
          for (Evt evt : evts) {
            logger.debug(logPrefix(evt.getEvtDevRef(), evt.getEvtAccountRef()) + ("onEvts: " + ("Sent: " + Logging.evtToString(evt))));
          }
        }
      } catch (Exception e) {
        logger.error("onEvts: publish failed: " + e, e);
      }
    }
  }

  /**
   * Sends the list as one message; a receiver passes it to its coordinator unchanged.
   */
  @Override
  public void onSyncEvts(@NonNull List<SyncEvt> syncEvts) {

    if (stopping) return;

    if (NullSafe.equals(onSyncEvtsRecursive.get(),true)) {
      return;
    }

    if (NullSafe.equals(rabbitMqDriverConfig.getProduceSyncEvts(),true)) {
      try {
        byte[] message = serialize(syncEvts);
        basicPublishAsync(EXCHANGE_NAME_SYNC_EVTS, "",
          new AMQP.BasicProperties.Builder().appId(APP_ID).type(TYPE_SYNC_EVTS).build(), message);
        if (logger.isDebugEnabled()) {
          logger.debug("onSyncEvts: Sent: " + syncEvts.size() + " SyncEvts");
        }
      } catch (Exception e) {
        logger.error("onSyncEvts: publish failed: " + e, e);
      }
    }
  }
  
  /**
   * The three lists travel together in one tuple so receivers see saves, updates and deletes from
   * a single call as one batch.
   */
  @Override
  public void onIncidents(
      @NotNull List<Incident> incidentSaves,
      @NotNull List<Incident> incidentUpdates,
      @NotNull List<Incident> incidentDeletes) {
    if (stopping) return;
    if (NullSafe.equals(onIncidentsRecursive.get(),true)) {
      return;
    }
    if (NullSafe.equals(rabbitMqDriverConfig.getProduceIncidents(),true)) {
      try {
        // The tuple is serialized on this calling thread, so the lists are captured before the
        // asynchronous publish runs.
        IncidentsTupleMqMsg tuple = new IncidentsTupleMqMsg(
            incidentSaves,incidentUpdates,incidentDeletes);
        byte[] message = serialize(tuple);
        basicPublishAsync(EXCHANGE_NAME_INCIDENTS, "",
          new AMQP.BasicProperties.Builder().appId(APP_ID).type(TYPE_INCIDENTS).build(), message);
        logger.info("onIncidents: Sent: Incidents: saves=" + incidentSaves.size() 
            + ", updates=" + incidentUpdates.size() + ", deletes=" + incidentDeletes.size());
      } catch (Exception e) {
        logger.error("onIncidents: publish failed: " + e, e);
      }
    }
  }

  /**
   * Same tuple pattern as incidents; on receipt deserialize attaches queue owner credentials to
   * the saved notifications.
   */
  @Override
  public void onNotifications(
      @NotNull List<Notification> notificationSaves,
      @NotNull List<Notification> notificationUpdates,
      @NotNull List<Notification> notificationDeletes) {
    if (stopping) return;
    if (NullSafe.equals(onNotificationsRecursive.get(),true)) {
      return;
    }
    if (NullSafe.equals(rabbitMqDriverConfig.getProduceNotifications(),true)) {
      try {
        NotificationsTupleMqMsg tuple = new NotificationsTupleMqMsg(
            notificationSaves,notificationUpdates,notificationDeletes);
        byte[] message = serialize(tuple);
        basicPublishAsync(EXCHANGE_NAME_NOTIFICATIONS, "",
          new AMQP.BasicProperties.Builder().appId(APP_ID).type(TYPE_NOTIFICATIONS).build(), message);
        logger.info("onNotifications: Sent: Notifications: saves=" + notificationSaves.size() 
            + ", updates=" + notificationUpdates.size() + ", deletes=" + notificationDeletes.size());
      } catch (Exception e) {
        logger.error("onNotifications: publish failed: " + e, e);
      }
    }
  }

  /**
   * Publishes the dev-unid-to-tag map as one message; receivers pass it straight to their
   * coordinator.
   */
  @Override
  public void onDevStateRecords(@NotNull Map<Integer, String> devStateRecordDevUnidsToTags) {

    if (stopping) return;

    if (NullSafe.equals(onDevStateRecordsRecursive.get(),true)) {
      return;
    }

    if (NullSafe.equals(rabbitMqDriverConfig.getProduceDevStateRecords(),true)) {
      try {
        DevStateRecordsMqMsg m = new DevStateRecordsMqMsg(devStateRecordDevUnidsToTags);
        byte[] message = serialize(m);
        basicPublishAsync(EXCHANGE_NAME_DEV_STATE_RECORDS, "",
          new AMQP.BasicProperties.Builder().appId(APP_ID).type(TYPE_DEV_STATE_RECORDS).build(), message);
        if (logger.isDebugEnabled()) {
          logger.debug("onDevStateRecords: Sent: DevStateRecords: " + devStateRecordDevUnidsToTags.keySet());
        }
      } catch (Exception e) {
        logger.error("onDevStateRecords: publish failed: " + e, e);
      }
    }
  }

  /**
   * Keyed by controller unid; holds only controllers reported both managed and online, and is
   * accessed under a lock on the map itself.
   */
  @GuardedBy("this")
  private final Map<Integer,ManagedControllerState> managedControllerStates = new HashMap<>();

  @Override
  public void onManagedControllerStateChange(@NonNull ManagedControllerState state) throws Exception {
    if (stopping) return;
    synchronized (managedControllerStates) {
      // A null managed or online value counts as false, so any state not explicitly managed and
      // online removes the controller.
      if (NullSafe.equals(state.getManaged(),true) && NullSafe.equals(state.getOnline(),true)) {
        managedControllerStates.put(state.getControllerUnid(),state);
      } else {
        managedControllerStates.remove(state.getControllerUnid());
      }
    }
  }

  // --  --  --  --  --  --

  @Override
  public boolean supportPolicyAssertions() {
    // Tells the policy framework to route device-aspect assertions to this driver, which forwards
    // them through the methods below.
    return true;
  }
  
  /**
   * All eight device-kind variants below ignore the context and session and forward to the same
   * publisher, so receivers handle assertions for every kind alike.
   */
  @Override
  protected void executeDevAspectStatePolicyAssertion_NodeDev(
      Policy policy,PolicyActionContext context,boolean state,
      DevAspectStatePolicyAssertion assertion,SessionHolder sessionHolder,String logPrefix) throws Exception {
    publishDevAspectStatePolicyAssertion(policy,state,assertion,logPrefix);
  }

  @Override
  protected void executeDevAspectStatePolicyAssertion_Door(
      Policy policy,PolicyActionContext context,boolean state,
      DevAspectStatePolicyAssertion assertion,SessionHolder sessionHolder,String logPrefix) throws Exception {
    publishDevAspectStatePolicyAssertion(policy,state,assertion,logPrefix);
  }
  
  @Override
  protected void executeDevAspectStatePolicyAssertion_Controller(
      Policy policy,PolicyActionContext context,boolean state,
      DevAspectStatePolicyAssertion assertion,SessionHolder sessionHolder,String logPrefix) throws Exception {
    publishDevAspectStatePolicyAssertion(policy,state,assertion,logPrefix);
  }
  
  @Override
  protected void executeDevAspectStatePolicyAssertion_ControlledArea(
      Policy policy,PolicyActionContext context,boolean state,
      DevAspectStatePolicyAssertion assertion,SessionHolder sessionHolder,String logPrefix) throws Exception {
    publishDevAspectStatePolicyAssertion(policy,state,assertion,logPrefix);
  }

  @Override
  protected void executeDevAspectStatePolicyAssertion_DevGroup(
      Policy policy,PolicyActionContext context,boolean state,
      DevAspectStatePolicyAssertion assertion,SessionHolder sessionHolder,String logPrefix) throws Exception {
    publishDevAspectStatePolicyAssertion(policy,state,assertion,logPrefix);
  }

  @Override
  protected void executeDevAspectStatePolicyAssertion_Actuator(
      Policy policy,PolicyActionContext context,boolean state,
      DevAspectStatePolicyAssertion assertion,SessionHolder sessionHolder,String logPrefix) throws Exception {
    publishDevAspectStatePolicyAssertion(policy,state,assertion,logPrefix);
  }
  
  @Override
  protected void executeDevAspectStatePolicyAssertion_Sensor(
      Policy policy,PolicyActionContext context,boolean state,
      DevAspectStatePolicyAssertion assertion,SessionHolder sessionHolder,String logPrefix) throws Exception {
    publishDevAspectStatePolicyAssertion(policy,state,assertion,logPrefix);
  }
  
  @Override
  protected void executeDevAspectStatePolicyAssertion_Camera(
      Policy policy,PolicyActionContext context,boolean state,
      DevAspectStatePolicyAssertion assertion,SessionHolder sessionHolder,String logPrefix) throws Exception {
    publishDevAspectStatePolicyAssertion(policy,state,assertion,logPrefix);
  }
  
  /**
   * Sends the policy as an EvtPolicyRef together with the assertion; the receiving callback loads
   * the policy by unid or rebuilds a temporary one from the reference.
   */
  private void publishDevAspectStatePolicyAssertion(
      Policy policy,boolean state,DevAspectStatePolicyAssertion assertion,String logPrefix) {

    if (stopping) return;

    // Skips an assertion this thread is executing from the queue, so a received assertion is not
    // broadcast back out.
    if (NullSafe.equals(onPolicyAssertionsRecursive.get(),true)) {
      return;
    }

    if (NullSafe.equals(rabbitMqDriverConfig.getProducePolicyAssertions(),true)) {
      try {
        // The state flag and log prefix travel with the assertion, so the receiver logs with the
        // same prefix as the sender.
        PolicyAssertionMqMsg m = new PolicyAssertionMqMsg(
            new EvtPolicyRef(policy),
            state,
            assertion,
            logPrefix);
        byte[] message = serialize(m);
        basicPublishAsync(EXCHANGE_NAME_POLICY_ASSERTIONS, "",
          new AMQP.BasicProperties.Builder().appId(APP_ID).type(TYPE_POLICY_ASSERTIONS).build(), message);
        logger.info(logPrefix + "onPolicyAssertions: Sent: PolicyAssertionMqMsg: policy=" + m.getPolicy() + ", state=" + m.getState());
      } catch (Exception e) {
        logger.error(logPrefix + "onPolicyAssertions: publish failed: " + e, e);
      }
    }
  }

  // --  --  --  --  --  --
  
  /** Converts to the object model's intermediate form and writes it with Java serialization. */
  private byte[] serialize(Object o) throws Exception {
    // The same model as deserialize, so both ends use one class set.
    ObjectModel objectModel = objectModel_MqOnly;
    // The object is converted to the model's intermediate form first; the Java stream below writes
    // that form, not the original entity graph.
    Object intermediate = objectModel.toIntermediate(o,null,null);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    // Everything reachable from the intermediate object must be Serializable, or writeObject
    // throws and the caller logs the failed publish.
    oos.writeObject(intermediate);
    oos.flush();
    baos.flush();
    // flush on the object stream pushes buffered data into the byte array before it is copied out.
    return baos.toByteArray();
  }
  
  /** Reads the intermediate form with Java serialization, refusing classes outside MESSAGE_CLASS_FILTER, and converts it back through the object model. */
  private Object deserialize(byte[] message) throws Exception {
    ObjectModel objectModel = objectModel_MqOnly;
    ByteArrayInputStream bais = new ByteArrayInputStream(message);
    ObjectInputStream ois = new ObjectInputStream(bais);
    // In the filter pattern, "**" admits a package and its subpackages, ".*" only that package,
    // and the trailing "!*" rejects every other class, so an unlisted class fails during
    // readObject with InvalidClassException.
    ois.setObjectInputFilter(MESSAGE_CLASS_FILTER);
    // The filter is set before this read, because it applies only to objects read after it is
    // installed.
    Object intermediate = ois.readObject();
    List<Object> createdObjects = new ArrayList<Object>();
    // createdObjects collects objects the model builds while rebuilding; the empty-construction
    // resolver decides how references to other objects are resolved.
    Object result = objectModel.fromIntermediate(intermediate,createdObjects,new EmptyConstruction_ObjRefResolver());
    // Attach the owner username carried in the tuple to each saved notification's queue,
    // matched by queue unid.
    if (result instanceof NotificationsTupleMqMsg) {
      // Runs only for notification tuples, after the model has rebuilt them; other messages are
      // returned unchanged.
      NotificationsTupleMqMsg tuple = (NotificationsTupleMqMsg) result;
      for (Notification n : tuple.getSaves()) {
        if (n.getQueue() != null && n.getQueue().getUnid() != null) {
          // Example: a saved notification whose queue has unid 7, with 7 mapped to a username in
          // the tuple, gets that username set as its queue's owner credential reference.
          String username = tuple.getNotificationQueueUnidsToUsernames().get(n.getQueue().getUnid());
          if (username == null) {
            logger.warn(Logging.logPrefix(n) + "Notification " + n.getUnid() + " has a queue with unid "
              + n.getQueue().getUnid() + " but no username was found for it in the tuple");
          } else {
            logger.info(Logging.logPrefix(n) + "Notification " + n.getUnid() + " has a queue with unid "
              + n.getQueue().getUnid() + " and username " + username);
            // Only saves are handled; updates and deletes keep whatever queue owner they were
            // deserialized with.
            n.getQueue().setOwnerCred(new NotificationQueueCredRef(username));
          }
        } else {
          logger.warn(Logging.logPrefix(n) + "Notification " + n.getUnid() + " has no queue");
        }
      }
    }
    return result;
  }
  
  /**
   * Overrides the client's default logging of connection errors; the first two branches log the
   * same warning, so every IOException logs without a stack trace while any other error logs with
   * one.
   */
  static class DriverRabbitMqExceptionHandler extends DefaultExceptionHandler {
    protected void log(String message, Throwable e) {
      if (isSocketClosedOrConnectionReset(e)) {
        logger.warn("Connection: " + message + " (" + e + ")");
      }
      else if(e instanceof IOException) {
        logger.warn("Connection: " + message + " (" + e + ")");
      } else {
        logger.error("Connection: " + message, e);
      }
    }
    
    /**
     * Matches the exact messages of common socket drops; any other IOException falls through to
     * the second branch in log.
     */
    private static boolean isSocketClosedOrConnectionReset(Throwable e) {
      return e instanceof java.io.IOException
          && ("Connection reset".equals(e.getMessage())
          || "Socket closed".equals(e.getMessage())
          || "Connection reset by peer".equals(e.getMessage()));
    }
  }
  
  /**
   * Verify that the RabbitMQ driver is healthy by checking:
   * 1. Connection exists and is open
   * 2. A channel can be created and it can perform an operation
   * and throws exception if unhealthy.
   */
  @Override
  public void healthCheck() throws Exception {
    // The base class's checks run first; if they throw, the RabbitMQ checks are skipped.
    super.healthCheck();

    if (stopping) {
      throw new IllegalStateException("Driver is stopping");
    }

    // Auto-recovery is active — skip the health check while recovery is in progress,
    // for at most TRANSIENT_RECOVERY_WINDOW_MS since it started.
    if (recovering &&
        System.currentTimeMillis() - recoveryStartedAtMs < TRANSIENT_RECOVERY_WINDOW_MS) {
      // Example: recovery started 30 s ago returns here as healthy; at 61 s, or once recovery
      // completes, the checks below run again.
      return;
    }
    
    // Check connection exists
    if (connection == null) {
      // A null connection means stop has run or startup never connected.
      throw new IllegalStateException("RabbitMQ connection is null");
    }
    
    // Check connection is open
    if (!connection.isOpen()) {
      // isOpen turns false while the client is reconnecting, so outside the grace window a
      // recovery in progress is reported as unhealthy.
      throw new IllegalStateException("RabbitMQ connection is closed");
    }
    
    // Try to create a temporary channel and perform an operation
    Channel ch = null;
    // A throwaway channel keeps a failure here from closing the consumer or publish channels.
    try {
      // Create a temporary channel for health check (don't use main channel to avoid interference)
      ch = connection.createChannel();
      
      // Try to check if an exchange exists: the EVTS exchange when this driver declared it, else
      // the broker's own amq.fanout. This is a lightweight operation that verifies channel works
      ch.exchangeDeclarePassive(NullSafe.equals(rabbitMqDriverConfig.getProduceEvts(),true) || NullSafe.equals(rabbitMqDriverConfig.getConsumeEvts(),true)
          ? EXCHANGE_NAME_EVTS : "amq.fanout");
      
      // Successfully checked exchange - connection is working
      
    } catch (IOException e) {
      // Channel operation failed
      throw new IOException("RabbitMQ health check failed: exchange check failed", e);
    } catch (AlreadyClosedException e) {
      // Channel or connection was closed
      throw new IllegalStateException("RabbitMQ health check failed: channel or connection already closed", e);
    } catch (Exception e) {
      // Any other unexpected error
      throw new Exception("RabbitMQ health check failed with unexpected error", e);
    } finally {
      // Always clean up the temporary channel
      if (ch != null) {
        try {
          // A failed passive declare closes the channel on the broker side, so close may throw
          // here; that is ignored because the health result is already decided.
          ch.close();
        } catch (Exception e) {
          // Ignore errors closing temporary channel
        }
      }
    }
  }
  
}
