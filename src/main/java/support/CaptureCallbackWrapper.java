/*
 * Carries a camera2 capture callback in one final field; the wrapper itself never calls it.
 */
package support;

import android.hardware.camera2.CameraCaptureSession;

/** Holds a capture callback for a task that forwards a capture to it later. */
public final class CaptureCallbackWrapper {
    public final CameraCaptureSession.CaptureCallback callback;

    public CaptureCallbackWrapper(CameraCaptureSession.CaptureCallback callback) {
        this.callback = callback;
    }
}
