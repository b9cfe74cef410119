/*
 * Runnable that carries one print job into MainActivity. Kind 0, set by the USB constructor, runs
 * printUsbBlocking with the USB manager, target, bytes and result. Kind 1, set by the HTML
 * constructor, runs printSystemHtmlBlocking. Both jobs share the general Object and Serializable
 * fields, and run casts them back according to kind.
 */
package com.talderen.muthokhata;

import android.hardware.usb.UsbManager;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;

public final class ActivityTaskRunnable implements Runnable {

    public final int kind;

    public final MainActivity activity;
    public final Serializable payload;
    public final Object manager;
    public final MethodChannel.Result result;
    public final Object target;

    public ActivityTaskRunnable(UsbManager usbManager, MainActivity.UsbTarget usbTarget, MainActivity mainActivity, byte[] output, MethodChannel.Result result) {
        kind = 0;
        this.manager = usbManager;
        this.target = usbTarget;
        this.activity = mainActivity;
        this.payload = output;
        this.result = result;
    }

    @Override
    public final void run() {
        // Any kind other than 0 is taken as the HTML job, so its casts rely on the HTML
        // constructor having filled the fields.
        switch (kind) {
            case 0:
                MainActivity.printUsbBlocking((UsbManager) manager, (MainActivity.UsbTarget) target, activity, (byte[]) payload, result);
                return;
            default:
                MainActivity.printSystemHtmlBlocking(activity, (String) manager, (String) target, result, (String) payload);
                return;
        }
    }

    /**
     * The HTML job reuses the fields: manager holds the paper size, target the text and payload
     * the title, which printSystemHtmlBlocking receives in that order.
     */
    public ActivityTaskRunnable(MainActivity activity, String paperSize, String text, MethodChannel.Result result, String title) {
        kind = 1;
        this.activity = activity;
        this.manager = paperSize;
        target = text;
        this.result = result;
        payload = title;
    }
}
