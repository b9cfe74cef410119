package com.talderen.muthokhata;

import android.bluetooth.BluetoothDevice;

import functions.Producer;

import java.util.UUID;

/**
 * Defers socket creation until produce() is called. Kind 0 makes a secure socket for uuid, and any
 * other kind an insecure one.
 */
public final class BluetoothTask implements Producer {

    public final int kind;
    public final BluetoothDevice device;
    public final UUID uuid;

    public BluetoothTask(BluetoothDevice bluetoothDevice, UUID uuid, int i) {
        this.kind = i;
        this.device = bluetoothDevice;
        this.uuid = uuid;
    }

    @Override
    public final Object produce() {
        switch (kind) {
            case 0:
                return MainActivity.secureSocketFor(device, uuid);
            default:
                return MainActivity.insecureSocketFor(device, uuid);
        }
    }
}
