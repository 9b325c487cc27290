package app.audio

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile

/**
 * Keeps AudioChannelState's headset proxy: set when the HEADSET profile connects, cleared when it
 * disconnects.
 */
class BluetoothProfileListener(val kind: Int, val state: AudioChannelState) : BluetoothProfile.ServiceListener {
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
        if (profile == BluetoothProfile.HEADSET) state.headset = proxy as BluetoothHeadset
    }

    override fun onServiceDisconnected(profile: Int) {
        if (profile == BluetoothProfile.HEADSET) state.headset = null
    }
}
