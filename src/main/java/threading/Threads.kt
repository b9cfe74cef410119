/*
 * Gives a dispatcher a scope whose launched coroutines run on it.
 */
package threading

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/** A dispatcher and a scope on it. */
class Threads(val dispatcher: CoroutineDispatcher) {
    /**
     * Uses a SupervisorJob, so one child's failure does not cancel its siblings.
     */
    val scope = CoroutineScope(SupervisorJob() + dispatcher)
}
