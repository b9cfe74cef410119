/*
 * Keeps one session's state and connection under its own lock. A connection plus checkSession
 * makes the session active, reset takes it back to waiting, and release ends it.
 */
package app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The states of a camera session, in the order it goes through them. */
enum class SessionState { WAITING, ACTIVE, CLOSING, CLOSED }

/**
 * A camera session on the host's connection: it waits for a connection, is active while it has
 * one, and is released at the end, at once or after a delay.
 */
class SessionHandle(val scope: CoroutineScope) {
    val lock = Any()
    var state = SessionState.WAITING
    /**
     * Null until a connection arrives; reset and an immediate release both clear it.
     */
    var connection: Any? = null

    /** Drops the connection; an active session waits for the next one. */
    fun reset() {
        synchronized(lock) {
            connection = null
            // WAITING, CLOSING and CLOSED keep their state; only ACTIVE falls back.
            if (state == SessionState.ACTIVE) state = SessionState.WAITING
        }
    }

    /** With a delay the session is closing until FinalizeSessionAction releases it; without, it closes. */
    fun release(delayMillis: Long) {
        synchronized(lock) {
            // Releasing a session that is already CLOSED changes nothing.
            if (state == SessionState.CLOSED) return
            if (delayMillis > 0) {
                state = SessionState.CLOSING
                scope.launch { FinalizeSessionAction(0, delayMillis, scope, this@SessionHandle).run() }
            } else {
                state = SessionState.CLOSED
                connection = null
            }
        }
    }

    companion object {
        /** A waiting session that has a connection becomes active. */
        fun checkSession(session: SessionHandle) {
            synchronized(session.lock) {
                // Both checks matter. A CLOSING or CLOSED session stays that way even if a
                // connection is set, and a waiting session with no connection keeps waiting.
                if (session.state == SessionState.WAITING && session.connection != null) {
                    session.state = SessionState.ACTIVE
                }
            }
        }
    }
}
