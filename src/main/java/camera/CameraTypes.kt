/*
 * Camera ids, camera error codes and controller states, with the text form of each id and code.
 */
package camera

data class CameraId(val value: String) {
    companion object {
        /**
         * format("0") gives "Camera 0".
         */
        fun format(id: String) = "Camera $id"
    }
}

/** An error that the camera reports, by its code. */
data class CameraError(val code: Int) {
    companion object {
        fun format(code: Int) = "camera error $code"
    }
}

enum class ControllerState { STARTED, STOPPED, DISCONNECTED, ERROR, CLOSED }
