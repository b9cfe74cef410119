/*
 * Lets callers suspend until a camera becomes available or a timeout passes. Construction starts a
 * background task on a child scope. Each waiter registers a CompletableDeferred in listeners,
 * which FlowStep kind 0 completes. close cancels that scope.
 */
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

class FocusAwaiter(context: ComponentContext, cameraId: String) : AutoCloseable {
    val scope: CoroutineScope
    val listeners = CopyOnWriteArrayList<CompletableDeferred<Any?>>()

    init {
        val dispatcher = context.threads.dispatcher
        // Job(context.job) makes this a child job, so cancelling the component's job also stops
        // this scope.
        scope = CoroutineScope(dispatcher + Job(context.job))
        scope.launch(block = SuspendTask(context, cameraId, this, null, 3))
    }

    suspend fun waitForFocus(timeoutMillis: Long): Boolean {
        val channel = CompletableDeferred<Any?>()
        listeners.add(channel)
        val result = try {
            withTimeoutOrNull(timeoutMillis) { FocusTimeoutAction(0, channel).run() }
        } finally {
            // Also on cancellation, so no stale waiter stays in the list.
            listeners.remove(channel)
        }
        // This is true only if the deferred completed before the timeout.
        return result != null
    }

    override fun close() {
        scope.cancel()
    }
}
