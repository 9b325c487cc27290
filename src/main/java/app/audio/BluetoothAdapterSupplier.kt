/*
 * Supplies Bluetooth objects for BluetoothPlugin on demand. Kind 0 fetches the system
 * BluetoothManager from the plugin's activity, and any other kind returns the adapter of the
 * manager held in adapterHolder.
 */
package app.audio

import android.bluetooth.BluetoothManager
import android.content.Context

class BluetoothAdapterSupplier(
    val owner: BluetoothPlugin,
    val kind: Int
) : () -> Any? {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val systemService = owner.activity.getSystemService(Context.BLUETOOTH_SERVICE)
                // If the system returns no service, casting null to a non-null type throws instead
                // of returning null.
                systemService as BluetoothManager
            }
            else -> {
                (owner.adapterHolder.value as BluetoothManager).adapter
            }
        }
    }
}
