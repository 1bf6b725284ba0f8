// Replaces the classic-bluetooth library (cn.wandersnail), which no registry serves: only what BluetoothModule calls, on Android's Bluetooth API.
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

/** Receives the events of a connection, on the main thread. */
public interface EventObserver {
    void onBluetoothAdapterStateChanged(int state);

    /** newState: 0 disconnected, 1 connecting, 2 pairing, 3 paired, 4 connected, 5 released. */
    void onConnectionStateChanged(BluetoothDevice device, UUIDWrapper uuid, int newState);

    void onRead(BluetoothDevice device, UUIDWrapper uuid, byte[] value);

    /** A write that was given no WriteCallback is answered here. */
    void onWrite(BluetoothDevice device, UUIDWrapper uuid, String tag, byte[] value, boolean success);
}
