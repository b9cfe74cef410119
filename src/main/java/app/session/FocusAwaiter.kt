package app.session

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import runtime.ComponentContext
import tasks.SuspendTask
import threading.Threads

class FocusAwaiter(context: ComponentContext, s: String) : AutoCloseable {
    val scope: CoroutineScope
    /**
     * The copy-on-write list lets notifiers iterate while waiters add and remove themselves.
     */
    val listeners = CopyOnWriteArrayList<CompletableDeferred<Any?>>()

    init {
        val d = (context.threads as Threads).dispatcher
        scope = CoroutineScope(d + e9.v1_2(context.job as Job))
        scope.launch(block = SuspendTask(context, s, this, null, 3))
    }

    suspend fun waitForFocus(timeoutMillis: Long): Boolean {
        val channel = CompletableDeferred<Any?>()
        listeners.add(channel)
        // The result is null only on timeout, so true means a listener was completed in time.
        val result = try {
            withTimeoutOrNull(timeoutMillis) { FocusTimeoutAction(0, channel).run() }
        } finally {
            // Also on cancellation, so no stale waiter stays in the list.
            listeners.remove(channel)
        }
        return result != null
    }

    override fun close() {
        // Cancelling the scope also stops the task launched in init.
        scope.cancel()
    }
}
