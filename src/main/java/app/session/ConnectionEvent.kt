/*
 * The three events a device connection can emit, sealed so that a when over them can cover every
 * case.
 */
package app.session

import camera.CameraError

/** What the host's camera connection reports. */
sealed interface ConnectionEvent

class ConnectEvent(val connection: Any) : ConnectionEvent

/** The connection is gone, with the camera's error, or none for a clean stop. */
class DisconnectEvent(val error: CameraError?) : ConnectionEvent

object ResetEvent : ConnectionEvent
