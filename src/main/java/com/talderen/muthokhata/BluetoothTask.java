package com.talderen.muthokhata;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

import kotlin.jvm.functions.Function0;

/**
 * Defers socket creation until invoke() is called. Kind 0 makes a secure socket for uuid, and any
 * other kind an insecure one.
 */
public final class BluetoothTask implements Function0<Object> {

    public final int kind;
    public final BluetoothDevice device;
    public final UUID uuid;

    public BluetoothTask(BluetoothDevice bluetoothDevice, UUID uuid, int kind) {
        this.kind = kind;
        this.device = bluetoothDevice;
        this.uuid = uuid;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return MainActivity.secureSocketFor(device, uuid);
            default:
                return MainActivity.insecureSocketFor(device, uuid);
        }
    }
}
