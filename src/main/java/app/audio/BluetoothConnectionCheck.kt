/*
 * A Runnable for three kinds of work picked by the constructor, which stores its inputs in the
 * untyped first, second and third slots. Mode 0 rechecks a BluetoothPlugin's pending device every
 * 500 ms until the headset profile shows it connected, then starts SCO audio and answers the
 * pending result; it gives up after ten runs with one last state check. Mode 1 processes a
 * MethodChannelPlugin call under the shared lock and answers null. Mode 2 runs a Callable and
 * posts its outcome to a Handler through ResultDelivery.
 */
package app.audio

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper

import androidx.core.util.Consumer
import delivery.ResultDelivery
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Callable
import kotlin.jvm.internal.Ref
import plugins.MethodChannelPlugin

class BluetoothConnectionCheck : Runnable {

    constructor() {
        mode = 2
    }

    constructor(channel: MethodChannelPlugin, call: MethodCall, result: MethodChannel.Result) : super() {
        mode = 1
        first = channel
        second = call
        third = result
    }

    /**
     * The device goes in first, the attempt counter in second and the plugin in third. The same
     * counter object persists because the instance reposts itself.
     */
    constructor(
        counter: Ref.IntRef,
        plugin: BluetoothPlugin,
        device: BluetoothDevice
    ) : super() {
        mode = 0
        second = counter
        third = plugin
        first = device
    }

    /**
     * The mode is fixed by the constructor, and run dispatches on it.
     */
    val mode: Int
    var first: Any? = null
    var second: Any? = null
    var third: Any? = null
    override fun run() {
        when (mode) {
            0 -> {
                val device = first as BluetoothDevice
                val counter = second as Ref.IntRef
                // Every run counts as one attempt, including runs that only wait for the proxy. If
                // the counter starts at 0, it reaches 10 on the tenth run, about 4.5 s after the
                // first.
                counter.element = counter.element + 1

                val attempts = counter.element
                val plugin = third as BluetoothPlugin
                // A check left from a request that was answered or replaced stops here.
                if (plugin.pendingDevice != device) return
                val headset = plugin.headsetProfile
                // While the proxy is missing, runs 1 to 9 just repost. On the tenth the checks run
                // anyway, and unless the reflective check reports a connection, the final check
                // answers false.
                if (headset == null && attempts < 10) {
                    Handler(Looper.getMainLooper()).postDelayed(this, 500)
                    return
                }

                var isConnected = false
                try {
                    // Method 1: Check connected devices list
                    val connectedDevices = headset?.connectedDevices
                    // Devices are matched by address, so a different BluetoothDevice object for
                    // the same hardware still counts.
                    if (connectedDevices?.any { it.address == device.address } == true) {
                        isConnected = true
                    } else {

                        // Method 2: Check device.isConnected()
                        try {
                            // The method is looked up by reflection. If it is missing or blocked,
                            // the exception is swallowed and the proxy's connection state decides.
                            val isConnectedMethod = device.javaClass.getMethod("isConnected")
                            isConnected = isConnectedMethod.invoke(device) as Boolean
                        } catch (e: Exception) {
                            // Ignore
                        }

                        // Method 3: Check connection state via headset proxy
                        if (!isConnected) {
                            isConnected = plugin.headsetProfile?.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED
                        }
                    }
                } catch (e: Exception) {
                    // Ignore
                }

                // SCO audio is started before the waiting result is answered true, and resetState
                // is called after that.
                if (isConnected) {
                    plugin.startScoAudio()
                    plugin.pendingResult?.success(true)
                    plugin.resetState()
                } else if (counter.element >= 10) {
                    var finalCheckConnected = false
                    try {
                        // The last check asks the proxy directly, and a null proxy counts as
                        // disconnected. The connected-device list is consulted only if this call
                        // throws.
                        val state = plugin.headsetProfile?.getConnectionState(device) ?: BluetoothProfile.STATE_DISCONNECTED
                        finalCheckConnected = (state == BluetoothProfile.STATE_CONNECTED)
                    } catch (e: Exception) {
                        try {
                            val finalDevices = plugin.headsetProfile?.connectedDevices
                            finalCheckConnected = finalDevices?.any { it.address == device.address } == true
                        } catch (e2: Exception) {
                            finalCheckConnected = false
                        }
                    }

                    plugin.pendingResult?.success(finalCheckConnected)
                    plugin.resetState()
                } else {
                    Handler(Looper.getMainLooper()).postDelayed(this, 500)
                }
            }
            1 -> {
                val channelPlugin = first as MethodChannelPlugin
                val call = second as MethodCall
                val result = third as MethodChannel.Result
                // Calls are processed while holding the class-wide lock, so concurrent runs of
                // this mode handle calls one at a time. success(null) is sent after the lock is
                // released.
                synchronized(MethodChannelPlugin.lock) {
                    MethodChannelPlugin.processCall(channelPlugin, call)
                }
                result.success(null)
            }
            else -> {
                var result: Any? = null
                try {
                    result = (second as Callable<*>).call()
                } catch (e: Exception) {
                    // Call failed; a null result is still posted
                }
                (first as Handler).post(ResultDelivery(third as Consumer<*>, 3, result))
                return
            }
        }
    }

}
