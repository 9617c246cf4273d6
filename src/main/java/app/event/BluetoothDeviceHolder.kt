/*
 * Wraps one BluetoothDevice; as a plain class, its equality is by reference.
 */
package app.event

import android.bluetooth.BluetoothDevice

class BluetoothDeviceHolder(val device: BluetoothDevice)
