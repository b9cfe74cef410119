/*
 * Runnable that carries one deferred call, chosen by kind, in four untyped fields that run casts
 * back. Kind 0 posts an error result through MainActivity.postErrorResult, and kind 1 runs
 * printBluetoothBlocking with an address and bytes. Kind 2 forwards an error code, message and
 * details to a ResultWrapper's result. Kind 3 replays a completed camera capture to a
 * CaptureCallbackWrapper's callback, and any other kind replays a failed capture.
 */
package com.talderen.muthokhata;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import channels.ResultWrapper;

import io.flutter.plugin.common.MethodChannel;

import support.CaptureCallbackWrapper;

public final class MainActivityTask implements Runnable {

    public final int kind;

    public final Object text;
    public final Object owner;
    public final Object data;
    public final Object result;

    public MainActivityTask(String address, MainActivity mainActivity, byte[] bytes, MethodChannel.Result result) {
        kind = 1;
        this.text = address;
        this.owner = mainActivity;
        this.data = bytes;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.postErrorResult((MainActivity) this.owner, (MethodChannel.Result) this.result, (String) this.text, (Exception) this.data);
                return;
            case 1:
                MainActivity.printBluetoothBlocking((String) this.text, (MainActivity) this.owner, (byte[]) this.data, (MethodChannel.Result) this.result);
                return;
            case 2:
                ((ResultWrapper) this.owner).result.error((String) this.text, (String) this.result, this.data);
                return;
            case 3:
                ((CaptureCallbackWrapper) this.owner).callback.onCaptureCompleted((CameraCaptureSession) this.result, (CaptureRequest) this.text, (TotalCaptureResult) this.data);
                return;
            default:
                ((CaptureCallbackWrapper) this.owner).callback.onCaptureFailed((CameraCaptureSession) this.result, (CaptureRequest) this.text, (CaptureFailure) this.data);
                return;
        }
    }

    /**
     * The general constructor fixes no layout. Callers must put each value in the field that run
     * reads for that kind; kind 3, for example, expects the session in result, the request in text
     * and the capture result in data.
     */
    public MainActivityTask(Object owner, Object result, Object text, Object data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.result = result;
        this.text = text;
        this.data = data;
    }

    public MainActivityTask(ResultWrapper wrapper, String code, String message, Object details) {
        kind = 2;
        this.owner = wrapper;
        this.text = code;
        this.result = message;
        this.data = details;
    }
}
