/*
 * After a delay, restarts a provider connection by tearing it down and starting it again, unless
 * it is closed, CLOSED or STOPPED by then.
 */
package app.session

import android.util.Log
import camera.ControllerState
import kotlinx.coroutines.delay

class RestartAction(val delayMillis: Long, val session: ProviderConnection) {
    suspend fun run() {
        delay(delayMillis)
        // The status check, teardown and start all run under one lock, so other locked updates
        // cannot interleave.
        synchronized(session.lock) {
            if (!session.isClosed() && session.status != ControllerState.CLOSED && session.status != ControllerState.STOPPED) {
                Log.d("CXCP", "Restarting $session...")
                session.restartTracker.onRestart()
                ProviderConnection.teardown(session)
                session.start()
            }
        }
    }
}
