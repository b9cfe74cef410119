package com.talderen.muthokhata;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import channels.ResultWrapper;

import io.flutter.plugin.common.MethodChannel;

import support.CaptureCallbackWrapper;

/**
 * One Runnable for several posted jobs. kind picks the job, and the four Object fields hold
 * different types for each kind, cast back in run().
 */
public final class MainActivityTask implements Runnable {

    public final int kind;

    public final Object text;
    public final Object owner;
    public final Object data;
    public final Object result;

    public MainActivityTask(String str, MainActivity mainActivity, byte[] bArr, MethodChannel.Result result) {
        kind = 1;
        this.text = str;
        this.owner = mainActivity;
        this.data = bArr;
        this.result = result;
    }

    @Override
    public final void run() {
        // 0 posts an error and 1 prints over Bluetooth. 2 reports an error with text as code,
        // result as message and data as details. 3 forwards a completed capture, and any other
        // kind a failed one, with result as the session and text as the request.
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
     * Arguments go in the order owner, result, text, data, then kind. Callers must pass the types
     * that run() casts for that kind.
     */
    public MainActivityTask(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.kind = i;
        this.owner = obj;
        this.result = obj2;
        this.text = obj3;
        this.data = obj4;
    }

    public MainActivityTask(ResultWrapper resultWrapper, String str, String str2, Object obj) {
        kind = 2;
        this.owner = resultWrapper;
        this.text = str;
        this.result = str2;
        this.data = obj;
    }
}
