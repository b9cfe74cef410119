/*
 * Handles each emitted value with one of five collectors chosen by kind: camera-availability
 * notification, connection events for a session and its provider, take-while forwarding, capture
 * of the first match, and a side action before forwarding. The Ref.ObjectRef holders let callers
 * such as StateRefreshAction share a session slot that these branches read, or a result slot that
 * the first-match branch fills. Both stopping branches throw AbortFlowException with this
 * collector as owner, which ends collection of the upstream flow.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.session

import android.util.Log
import camera.CameraError
import camera.CameraId
import camera.ControllerState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlinx.coroutines.launch

/** Flow collector whose behaviour is selected by [kind]. */
class FlowStep(val kind: Int, val first: Any, val second: Any?) :
    FlowCollector<Any?> {
    override suspend fun emit(p: Any?) {
        when (kind) {
            0 -> {
                val id = (p as CameraId).value
                // Only the camera whose id equals first wakes the waiters, and every other id is
                // ignored.
                if (id == first as String) {
                    Log.d("CXCP", "${CameraId.format(id)} has become available! Notifying listeners...")
                    // listeners is a copy-on-write list, so waiters that remove themselves while
                    // this loop runs do not disturb it.
                    for (l in (second as FocusAwaiter).listeners) l.complete(Unit)
                }
            }
            1 -> when (val connEvent = p as ConnectionEvent) {
                is ConnectEvent -> {
                    val session = (first as Ref.ObjectRef<*>).element as SessionHandle
                    val connection = connEvent.connection
                    synchronized(session.lock) {
                        val state = session.state
                        // The check runs under the session lock, so a connection is never attached
                        // to a session that is closing or closed.
                        if (state != SessionState.CLOSING && state != SessionState.CLOSED) {
                            session.connection = connection
                            // The check runs in a new coroutine on the session scope, outside the
                            // lock.
                            session.scope.launch { SessionCheckAction(session, 0).run() }
                        }
                    }
                }
                is DisconnectEvent -> {
                    ((first as Ref.ObjectRef<*>).element as SessionHandle).reset()
                    val provider = second as ProviderConnection
                    synchronized(provider.lock) {
                        // Events for an already closed provider leave its state unchanged.
                        if (!provider.isClosed()) {
                            val error = connEvent.error
                            if (error != null) {
                                provider.lastError = error
                                val code = error.code
                                // These error codes count as a plain disconnect.
                                if (code == 6 || (code == 1 || code == 2)) {
                                    provider.status = ControllerState.DISCONNECTED
                                    Log.d("CXCP", "$provider is disconnected")
                                } else {
                                    provider.status = ControllerState.ERROR
                                    Log.d("CXCP", "$provider encountered error: " + CameraError.format(error.code))
                                }
                            } else {
                                // A disconnect that carries no error counts as a clean stop.
                                provider.status = ControllerState.STOPPED
                            }
                            provider.restartTracker.onStop()
                            // Status is set first, so the published value is the new one.
                            provider.publishStatus()
                        }
                    }
                }
                is ResetEvent -> ((first as Ref.ObjectRef<*>).element as SessionHandle).reset()
                else -> {}
            }
            2 -> {
                // Passes values on while the predicate holds, then stops the flow.
                if (!(first as suspend (Any?) -> Boolean).invoke(p)) throw AbortFlowException(this)
                // Forwarding happens only after the predicate passes, so the first failing value
                // never reaches downstream.
                @Suppress("UNCHECKED_CAST")
                (second as FlowCollector<Any?>).emit(p)
            }
            3 -> {
                // Keeps the first matching value and stops the flow.
                if ((first as suspend (Any?) -> Boolean).invoke(p)) {
                    @Suppress("UNCHECKED_CAST")
                    (second as Ref.ObjectRef<Any?>).element = p
                    throw AbortFlowException(this)
                }
            }
            else -> {
                // The side action runs before forwarding, so if it throws, the value never reaches
                // downstream.
                @Suppress("UNCHECKED_CAST")
                val downstream = first as FlowCollector<Any?>
                (second as suspend (Any?) -> Any?).invoke(p)
                downstream.emit(p)
            }
        }
    }
}
