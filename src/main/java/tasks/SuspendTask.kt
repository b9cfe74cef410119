/*
 * Suspends for as long as the context's available-camera flow runs, passing each id to a kind-0
 * FlowStep bound to this id and awaiter.
 */
package tasks

import app.session.FlowStep
import app.session.FocusAwaiter
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import runtime.ComponentContext

/**
 * FocusAwaiter's launched task: it hands the context's available camera ids to the awaiter's
 * listeners for id. The continuation and arity arguments are not used.
 */
class SuspendTask(
    val context: ComponentContext,
    val id: String,
    val awaiter: FocusAwaiter,
    completion: Continuation<Unit>?,
    arity: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Returns only when the flow completes or the collecting coroutine is cancelled.
        context.availableCameras.collect(FlowStep(0, id, awaiter))
    }
}
