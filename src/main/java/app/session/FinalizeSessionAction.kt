/*
 * Runs one of three deferred jobs chosen by kind. Kind 0 waits delayMillis and then releases the
 * SessionHandle held in target. Kind 1 writes delayMillis under a preference key named by receiver
 * into the settings store of the repository in target. Any other kind starts target asynchronously
 * on the threads' scope and waits at most delayMillis for it.
 */
package app.session

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import prefs.PreferenceKey
import settings.PreferenceWrite
import settings.SettingsRepository
import settings.SettingsStore
import threading.Threads
import util.StoreEdits

class FinalizeSessionAction(val kind: Int, val delayMillis: Long, val receiver: Any?, val target: Any?) {
    suspend fun run(): Any? {
        return when (kind) {
            0 -> {
                Log.d("CXCP", "Finalizing ${receiver as CoroutineScope?} in $delayMillis ms")
                // The delay is cancellable, so cancelling the caller before it ends skips the
                // release.
                delay(delayMillis)
                (target as SessionHandle).release(0L)
                Unit
            }
            1 -> {
                val key = PreferenceKey(receiver as String)
                val store = SettingsStore.from((target as SettingsRepository).context)
                StoreEdits.edit(store, PreferenceWrite(key, delayMillis, null))
                Unit
            }
            else -> {
                val threads = receiver as Threads
                val context = threads.dispatcher
                @Suppress("UNCHECKED_CAST")
                val job = threads.scope.async(context, block = SuspendBlock(target as suspend () -> Any?, null))
                // Yields null if delayMillis elapses before the async job finishes.
                withTimeoutOrNull(delayMillis, SuspendBlock(job, null, 7))
            }
        }
    }
}
