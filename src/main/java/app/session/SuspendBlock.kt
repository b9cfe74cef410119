/*
 * Returns whatever target produces. The scope it is invoked with reaches neither branch, and
 * target must have the shape its kind expects.
 */
package app.session

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * The block of async or withTimeoutOrNull: it runs target, or with kind 7 awaits target, a
 * Deferred. The continuation argument is not used.
 */
class SuspendBlock(val target: Any, completion: Continuation<Any?>?, val kind: Int = 0) :
    suspend (CoroutineScope) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? =
        if (kind == 7) (target as Deferred<Any?>).await() else (target as suspend () -> Any?)()
}
