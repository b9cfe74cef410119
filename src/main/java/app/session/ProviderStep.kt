/*
 * Turns each notice from one monitor flow into an immediate restart for one provider, if that
 * provider is still waiting for a restart.
 */
package app.session

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the host monitor's notices for a provider: kind 0 the ids of cameras that become
 * available, kind 1 whether cameras may be used. When the provider's camera is back, a restart
 * that a disconnect or an error scheduled runs at once.
 */
class ProviderStep(val provider: ProviderConnection, val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Kind 0 compares the id with the device's, and a missing device matches no id. Any other
        // kind reacts only to true, so false is ignored.
        val back = if (kind == 0) value == provider.device?.id else value == true
        // onStop(0L) replaces the delayed restart with an immediate one, but only while the status
        // is DISCONNECTED or ERROR and the provider is open.
        if (back) synchronized(provider.lock) { provider.restartTracker.onStop(0L) }
    }
}
