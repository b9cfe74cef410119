/*
 * Ties a camera session's life to the device's connection events and to the monitor's notices, all
 * under one lock. start makes a fresh session and launches the device-event task. close marks the
 * provider closed, cancels any pending restart and tears the session down. A DISCONNECTED or ERROR
 * status lets RestartTracker keep one delayed restart, and a monitor notice reschedules it with no
 * delay. Observers see a status change only when publishStatus is called, so assigning status
 * alone publishes nothing.
 */
package app.session

import camera.CameraError
import camera.CameraId
import camera.ControllerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Runs camera sessions on the host's device: start opens a session and feeds it the device's
 * connection events; a disconnect or an error schedules a restart, sooner when the monitor sees
 * the camera again. The device and the monitor are the host's, handed in by the caller.
 */
class ProviderConnection(
    val device: Device?,
    val monitor: Monitor,
    private val scope: CoroutineScope,
    private val restartDelayMillis: Long,
    private val releaseDelayMillis: Long,
) {
    /** The host's camera device: its id and the events of its connection. */
    class Device(val id: CameraId, val events: Flow<ConnectionEvent>)

    /** The host's availability monitor: cameras that become available, and whether cameras may be used. */
    class Monitor(val events: Flow<CameraId>, val state: Flow<Boolean>)

    /**
     * Guards status, session, deviceEvents and the tracker's pending job. teardown and
     * ProviderStep lock it too, and holding it twice is allowed because JVM monitors are
     * reentrant.
     */
    val lock = Any()
    var status = ControllerState.STOPPED
    var lastError: CameraError? = null
    var session: SessionHandle? = null
    val restartTracker = RestartTracker()
    /**
     * Starts at STOPPED, the initial status, and changes only inside publishStatus.
     */
    private val published = MutableStateFlow(status)
    /** The status as last published, for the provider's caller. */
    val statusUpdates: StateFlow<ControllerState> = published
    private var closed = false
    private var deviceEvents: Job? = null

    /**
     * Both tasks are launched at construction and are never cancelled by close, so they run
     * independently of start and close.
     */
    init {
        scope.launch { StateRefreshAction(0, this@ProviderConnection).run() }
        scope.launch { StateRefreshAction(1, this@ProviderConnection).run() }
    }

    fun isClosed() = closed

    fun publishStatus() {
        published.value = status
    }

    fun start() {
        synchronized(lock) {
            session = SessionHandle(scope)
            status = ControllerState.STARTED
            // The job is kept so that teardown can cancel it. Publishing comes last, so STARTED is
            // published only after the session and its task exist.
            deviceEvents = scope.launch { StateRefreshAction(2, this@ProviderConnection).run() }
            publishStatus()
        }
    }

    fun close() {
        synchronized(lock) {
            // closed is set before onStop runs, so the tracker cancels any pending restart and
            // schedules nothing new.
            closed = true
            restartTracker.onStop()
            // Runs while this lock is held; teardown's own synchronized block re-enters it.
            teardown(this)
            status = ControllerState.CLOSED
            publishStatus()
        }
    }

    /** Keeps at most one restart scheduled, for a provider that was disconnected or stopped by an error. */
    inner class RestartTracker {
        private var pending: Job? = null

        fun onStop(delayMillis: Long = restartDelayMillis) {
            pending?.cancel()
            // Any earlier job is cancelled first, which keeps at most one pending. Only an open
            // provider in DISCONNECTED or ERROR gets a new job, so STOPPED or CLOSED just cancels.
            pending = if (!closed && (status == ControllerState.DISCONNECTED || status == ControllerState.ERROR)) {
                scope.launch { RestartAction(delayMillis, this@ProviderConnection).run() }
            } else null
        }

        fun onRestart() {
            // Forgets the job without cancelling it.
            pending = null
        }
    }

    companion object {
        /** Stops feeding the session the device's events and releases it. */
        fun teardown(p: ProviderConnection) {
            synchronized(p.lock) {
                // Both fields are nulled, so a second teardown finds nothing to cancel or release.
                p.deviceEvents?.cancel()
                p.deviceEvents = null
                // A zero release delay closes the session at once; a positive one leaves it
                // CLOSING.
                p.session?.release(p.releaseDelayMillis)
                p.session = null
            }
        }
    }
}
