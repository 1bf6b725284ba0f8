// Replaces the classic-bluetooth library (cn.wandersnail), which no registry serves: only what BluetoothModule calls, on Android's Bluetooth API.
package cn.wandersnail.bluetooth;

/** Answers Connection.connect on the main thread. */
public interface ConnectCallback {
    void onSuccess();

    void onFail(String msg, Throwable e);
}
