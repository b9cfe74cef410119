/*
 * Routes Flutter method-channel calls into MainActivity. Kind 0 sends each call and its result to
 * handlePrinterCall, and any other kind sends them to handleNativeCall, so one class backs two
 * handlers that differ only by kind.
 */
package com.talderen.muthokhata;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class MainActivityCallHandler implements MethodChannel.MethodCallHandler {

    public final int kind;
    public final MainActivity activity;

    public MainActivityCallHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (kind) {
            case 0:
                MainActivity.handlePrinterCall(activity, methodCall, result);
                return;
            default:
                MainActivity.handleNativeCall(activity, methodCall, result);
                return;
        }
    }
}
