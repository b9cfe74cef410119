package app.session

import kotlin.jvm.internal.Ref

class StateRefreshAction(val kind: Int, val provider: ProviderConnection) {
    suspend fun run() {
        when (kind) {
            // Kinds 0 and 1 collect monitor events and state with the ProviderStep of the same
            // kind.
            0 -> provider.monitor.events.collect(ProviderStep(provider, 0))
            1 -> provider.monitor.state.collect(ProviderStep(provider, 1))
            else -> {
                val ctx = Ref.ObjectRef<Any?>()
                // Device and session are read together under the lock. The flow is collected
                // outside it, and nothing is collected if either is null.
                synchronized(provider.lock) {
                    ctx.element = provider.session
                    provider.device to (ctx.element as SessionHandle?)
                }.also { (focus, token) ->
                    if (focus != null && token != null) focus.events.collect(
                        FlowStep(
                            1,
                            ctx,
                            provider
                        )
                    )
                }
            }
        }
    }
}
