/*
 * Collects one of a provider's streams. Kind 0 collects monitor events and kind 1 collects monitor
 * state, both through ProviderStep. Any other kind collects the device's events through FlowStep
 * kind 1.
 */
package app.session

import kotlin.jvm.internal.Ref

class StateRefreshAction(val kind: Int, val provider: ProviderConnection) {
    suspend fun run() {
        when (kind) {
            0 -> provider.monitor.events.collect(ProviderStep(provider, 0))
            1 -> provider.monitor.state.collect(ProviderStep(provider, 1))
            else -> {
                val sessionRef = Ref.ObjectRef<Any?>()
                synchronized(provider.lock) {
                    sessionRef.element = provider.session
                    // Device and session are read together under the lock, but collection runs
                    // outside it, because a synchronized block cannot contain a suspending call.
                    provider.device to (sessionRef.element as SessionHandle?)
                }.also { (device, session) ->
                    if (device != null && session != null) device.events.collect(
                        FlowStep(
                            1,
                            sessionRef,
                            provider
                        )
                    )
                }
            }
        }
    }
}
