// Replaces the classic-bluetooth library (cn.wandersnail), which no registry serves: only what BluetoothModule calls, on Android's Bluetooth API.
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

/** Receives the events of a discovery that BTManager runs. */
public interface DiscoveryListener {
    void onDiscoveryStart();

    void onDiscoveryStop();

    void onDeviceFound(BluetoothDevice device, int rssi);

    /** errorCode 1: the adapter refused to start; 2: a permission is missing. */
    void onDiscoveryError(int errorCode, String errorMsg);
}
