/*
 * Runs SessionHandle.checkSession on the session, and both kinds do the same.
 */
package app.session

class SessionCheckAction(val session: SessionHandle, val kind: Int) {
    suspend fun run() {
        when(kind) {
            0 -> SessionHandle.checkSession(session)
            else -> SessionHandle.checkSession(session)
        }
    }
}
