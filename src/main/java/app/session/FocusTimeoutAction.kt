/*
 * Kind 0 waits until the channel completes. Any other kind waits five seconds and then completes
 * the channel with a fixed FocusResult.
 */
package app.session

import android.util.Log
import focus.FocusResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import util.Logging

class FocusTimeoutAction(val kind: Int, val channel: CompletableDeferred<Any?>) {
    suspend fun run() {
        when (kind) {
            0 -> channel.await()
            else -> {
                delay(5_000L)
                if (Logging.isDebugEnabled("CXCP"))
                    Log.d("CXCP", "triggerFocusTimeout: completing with focus result unsuccessful after 5000 ms")
                // If the channel was already completed, complete returns false and has no effect.
                channel.complete(FocusResult(9))
            }
        }
    }
}
