/*
 * Three callbacks for one device's bond, each given the device: bonding started, bond made, bond
 * failed.
 */
package cn.torrelix.bluetooth;

import android.bluetooth.BluetoothDevice;

/** The steps of a bond, as the bond-state broadcasts report them. */
public interface BondCallback {
    void startBond(BluetoothDevice device);

    void BondSuccess(BluetoothDevice device);

    void BondFailed(BluetoothDevice device);
}
