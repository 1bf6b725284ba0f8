/*
 * A snapshot of a device for JS: name, address and bond state are read once, at construction, and
 * the signal strength is set afterwards.
 */
package cn.torrelix.bluetooth.model;

import android.bluetooth.BluetoothDevice;

/** A found or bonded device as JS sees it. */
public class ExtendedBluetoothDevice {
    private final String name;
    private final String address;
    private final int bondState;
    /**
     * Stays 0 until setRssi is called.
     */
    private int rssi;

    public ExtendedBluetoothDevice(BluetoothDevice device) {
        name = device.getName();
        address = device.getAddress();
        bondState = device.getBondState();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getBondState() {
        return bondState;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
