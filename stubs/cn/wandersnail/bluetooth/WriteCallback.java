// Replaces the classic-bluetooth library (cn.wandersnail), which no registry serves: only what BluetoothModule calls, on Android's Bluetooth API.
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

/** Answers one Connection.write on the main thread, with the tag that the write was given. */
public interface WriteCallback {
    void onWrite(BluetoothDevice device, String tag, byte[] value, boolean success);
}
