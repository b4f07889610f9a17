/*
 * Runs an embedded HTTP server and publishes the host and port it can be reached at in the
 * Redis-backed distributed cache. `run` works out the port and host, requires the Redis driver,
 * starts Javalin and writes the address under a key built from the task id. It then rewrites that
 * address every 10 seconds with a 30-second expiry, so the entry lapses on its own once the writes
 * stop. Routes can be added through `register` only after `run` has started the server. `stop`
 * halts the heartbeat before it deletes the key and shuts the server down.
 */
package z9.drivers.ipchttp

import com.fasterxml.jackson.databind.ObjectMapper
import io.javalin.Javalin
import io.javalin.http.Handler
import io.javalin.http.HandlerType
import io.javalin.router.Endpoint
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.apache.logging.log4j.Logger
import z9.config.IpcHttpPublisherConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.redis.DistributedCache
import z9.drivers.redis.RedisDriver
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevPlatform
import z9.util.LoggingTaskIdUtil
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    IpcHttpPublisher::class.java, "z9.drivers.ipchttp", "IpcHttpPublisher"
)

private const val HEARTBEAT_INTERVAL_SECONDS = 10L
/**
 * With writes every 10 seconds and a 30-second expiry, the entry normally stays alive through one
 * or two missed heartbeat writes.
 */
private const val ADDRESS_TTL_SECONDS = 30
private const val ADDR_KEY_PREFIX = "ipchttp:addr:"

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class IpcHttpPublisher : DriverBase(logger) {

    /**
     * Volatile because `stop` sets the flag on one thread and the heartbeat thread reads it.
     */
    @Volatile
    private var stopping = false

    companion object {
        val PLATFORM = DevPlatform.CORE
        const val NAME = "Ipc Http Publisher"
    }

    private var javalin: Javalin? = null
    private var heartbeatExecutor: ScheduledExecutorService? = null
    private var distributedCache: DistributedCache? = null
    private var addressKey: String? = null

    /**
     * Set by `run`, which also falls back to 9000 when the config gives no port.
     */
    var listenPort: Int = 9000
        private set
    /**
     * Stays null until `run`, where a configured value takes precedence over
     * `resolveAdvertiseHost`.
     */
    var advertiseHost: String? = null
        private set

    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)
        val ipcCfg: IpcHttpPublisherConfig = daemonGlobals.daemonConfig.ipcHttpPublisherConfig
        listenPort = ipcCfg.port ?: 9000
        advertiseHost = ipcCfg.advertiseHost ?: resolveAdvertiseHost()
        logger.info("Starting IpcHttpPublisher on port $listenPort, advertising host=$advertiseHost")

        // If the Redis driver is not loaded, `run` throws here, before the server starts, so no
        // port is left bound.
        val redisDriverContainer = daemonGlobals.driverContainers.find(RedisDriver::class.java)
        val redisDriver = redisDriverContainer?.driver as? RedisDriver
            ?: throw IllegalStateException("IpcHttpPublisher requires RedisDriver to be loaded first")
        distributedCache = redisDriver.distributedCache

        javalin = Javalin.create { cfg ->
            cfg.startup.showJavalinBanner = false
        }
        // The server is started before the first address write, so the published port is already
        // listening.
        javalin!!.start(listenPort)
        logger.info("IpcHttpPublisher listening on $listenPort")

        // For example, task id t1 gives the key ipchttp:addr:t1.
        addressKey = "$ADDR_KEY_PREFIX${LoggingTaskIdUtil.getTaskId()}"
        writeAddress()

        // A single daemon thread in the caller's thread group, so the heartbeat does not keep the
        // JVM alive.
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor { r ->
            val t = Thread(threadGroup, r, "IpcHttpPublisher-heartbeat")
            t.isDaemon = true
            t
        }
        // The first repeat comes 10 seconds after the initial write. Exceptions are caught because
        // a fixed-rate task that throws gets no further runs.
        heartbeatExecutor!!.scheduleAtFixedRate({
            try {
                if (!stopping) writeAddress()
            } catch (ex: Exception) {
                logger.warn("heartbeat: $ex")
            }
        }, HEARTBEAT_INTERVAL_SECONDS, HEARTBEAT_INTERVAL_SECONDS, TimeUnit.SECONDS)
    }

    override fun stop() {
        // The flag is set and the heartbeat shut down, and a run already writing waited for, before
        // the key is removed, so no heartbeat write follows the removal.
        stopping = true
        heartbeatExecutor?.shutdownNow()
        heartbeatExecutor?.awaitTermination(HEARTBEAT_INTERVAL_SECONDS, TimeUnit.SECONDS)
        try {
            addressKey?.let { key -> distributedCache?.remove(key) }
        } catch (ex: Exception) {
            logger.warn("stop: failed removing address key: $ex")
        }
        try {
            javalin?.stop()
        } catch (ex: Exception) {
            logger.warn("stop: failed stopping Javalin: $ex")
        }
    }

    /**
     * Waits only on the heartbeat executor, which terminates once `stop` shuts it down. A value of
     * 0 means wait without limit, and the call returns at once if `run` never created the
     * executor.
     */
    override fun join(millis: Int) {
        val exec = heartbeatExecutor ?: return
        exec.awaitTermination(if (millis == 0) Long.MAX_VALUE else millis.toLong(),
            TimeUnit.MILLISECONDS)
    }

    /**
     * Adds a route to the already running server through Javalin's internal router. It throws if
     * `run` has not yet created the server.
     */
    fun register(method: HandlerType, path: String, handler: Handler) {
        val app = javalin
            ?: throw IllegalStateException("IpcHttpPublisher not started")
        val endpoint = Endpoint(method, path, handler)
        app.unsafe.internalRouter.addHttpEndpoint(endpoint)
    }

    /**
     * Stores JSON such as {"host":"h","port":9000} with a 30-second expiry. It does nothing if
     * `run` has not yet set the key or the cache.
     */
    private fun writeAddress() {
        val key = addressKey ?: return
        val cache = distributedCache ?: return
        val objectMapper = ObjectMapper()
        val value = objectMapper.writeValueAsString(
            mapOf("host" to advertiseHost, "port" to listenPort)
        )
        cache.set(key, value, ADDRESS_TTL_SECONDS)
        if (logger.isTraceEnabled) logger.trace("writeAddress: $key=$value")
    }

    /**
     * Tries, in order, a non-blank IPC_ADVERTISE_HOST variable, then the first IPv4 address of the
     * first network in the container metadata, then the local host address. The 2-second timeouts
     * bound the wait, and any failure falls through to InetAddress.
     */
    private fun resolveAdvertiseHost(): String {
        val envOverride = System.getenv("IPC_ADVERTISE_HOST")
        if (!envOverride.isNullOrBlank()) return envOverride

        // ECS task metadata v4 endpoint
        try {
            val metadataUri = System.getenv("ECS_CONTAINER_METADATA_URI_V4")
            if (!metadataUri.isNullOrBlank()) {
                val conn = URI(metadataUri).toURL().openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 2000
                conn.readTimeout = 2000
                // A return inside `use` leaves the function and still closes the stream.
                conn.inputStream.use { stream ->
                    val objectMapper = ObjectMapper()
                    val root = objectMapper.readTree(stream)
                    val networks = root.get("Networks")
                    if (networks != null && networks.isArray && networks.size() > 0) {
                        val ipv4s = networks.get(0).get("IPv4Addresses")
                        if (ipv4s != null && ipv4s.isArray && ipv4s.size() > 0) {
                            val ip = ipv4s.get(0).asText(null)
                            // A missing or blank address falls through to the InetAddress
                            // fallback.
                            if (!ip.isNullOrBlank()) return ip
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            logger.warn("resolveAdvertiseHost: ECS metadata fetch failed, falling back to InetAddress: $ex")
        }

        return InetAddress.getLocalHost().hostAddress
    }
}
