/*
 * Bridges Flutter method calls to Android Bluetooth for headset (HFP) devices. It lists connected
 * bonded devices by name, pairs and connects a device found by name, and reports whether a named
 * device is absent from the headset profile. Construction requests a headset profile proxy, which
 * the listener stores in headsetProfile and clears when the service goes away. Pairing is
 * asynchronous: onMethodCall keeps the Flutter reply in pendingResult, and whichever path ends the
 * request answers it and then calls resetState. Those paths are an already-connected device, the
 * discovery or bond receivers, a failed discovery start, or the timeout.
 */
package app.audio

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.zalvotix.tourism.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class BluetoothPlugin(val activity: MainActivity) : MethodChannel.MethodCallHandler {
    val adapterHolder = lazy(BluetoothAdapterSupplier(this, 0))
    private val adapterProvider = lazy(BluetoothAdapterSupplier(this, 1))
    /**
     * Null until the service listener connects and again after the service disconnects, so calls
     * made in between see no connected headset devices.
     */
    @JvmField var headsetProfile: BluetoothHeadset? = null
    /**
     * Reply for the single pairing request in progress; resetState clears it, so a later path that
     * reads it answers nothing.
     */
    var pendingResult: MethodChannel.Result? = null
    /**
     * Set once the target device is chosen, whether already bonded or found by the scan; a
     * non-null value tells the discovery-finished branch to leave the reply to the bond receiver.
     */
    var pendingDevice: BluetoothDevice? = null
    private var discoveryReceiver: BroadcastReceiver? = null
    private var bondReceiver: BroadcastReceiver? = null

    init {
        // getProfileProxy returns before the proxy exists; with no adapter no listener is
        // registered and headsetProfile stays null.
        getAdapter()?.getProfileProxy(activity, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
                if (profile == BluetoothProfile.HEADSET)
                    headsetProfile = proxy as BluetoothHeadset
            }
            override fun onServiceDisconnected(profile: Int) {
                if (profile == BluetoothProfile.HEADSET)
                    headsetProfile = null
            }
        }, BluetoothProfile.HEADSET)
    }

    /**
     * Casts the lazily supplied value; a null result is treated by every caller as no Bluetooth
     * available.
     */
    fun getAdapter(): BluetoothAdapter? =
        adapterProvider.value as BluetoothAdapter?

    private fun hasBluetoothPermission(): Boolean {
        val granted = PackageManager.PERMISSION_GRANTED
        // From API 31 (S) the runtime permission BLUETOOTH_CONNECT is checked; older versions need
        // both BLUETOOTH and BLUETOOTH_ADMIN granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == granted
        } else {
            ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) == granted &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN) == granted
        }
    }

    fun startScoAudio() {
        try {
            val am = activity.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
            // Communication mode is set before SCO starts so call audio is routed to the headset;
            // any exception is swallowed, so a routing failure never stops the caller's success
            // reply.
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.startBluetoothSco()
            am.isBluetoothScoOn = true
        } catch (_: Exception) {}
    }

    /**
     * Unregistering a receiver that is not registered throws, hence each try; the fields are
     * nulled afterwards, so a second call does nothing.
     */
    fun resetState() {
        discoveryReceiver?.let { try { activity.unregisterReceiver(it) } catch (_: Exception) {} }
        bondReceiver?.let { try { activity.unregisterReceiver(it) } catch (_: Exception) {} }
        discoveryReceiver = null
        bondReceiver = null
        pendingDevice = null
        pendingResult = null
    }

    private fun connectHeadset(device: BluetoothDevice) {
        val profile = headsetProfile
        // Devices are matched by address. An already connected device is answered true at once,
        // skipping the reflective connect and the delayed checks.
        if (profile?.connectedDevices?.any { it.address == device.address } == true) {
            startScoAudio()
            pendingResult?.success(true)
            resetState()
            return
        }

        try {
            // connect is invoked by reflection, and any failure is ignored, because the delayed
            // checks below decide the reply either way.
            profile?.javaClass?.getMethod("connect", BluetoothDevice::class.java)?.invoke(headsetProfile, device)
        } catch (_: Exception) {}

        val handler = Handler(Looper.getMainLooper())
        // The outcome is decided by BluetoothConnectionCheck, first run 500 ms after the connect
        // attempt and then every 500 ms until the device is connected or ten checks have run.
        handler.postDelayed(BluetoothConnectionCheck(Ref.IntRef(), this, device), 500L)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connectedHfpDevices" -> {
                // An empty or missing list lets every bonded device through the name filter.
                val targetNames = call.argument<List<String>>("targetDeviceNames") ?: emptyList()
                // Without permission the reply is an empty list rather than an error.
                val connected = if (!hasBluetoothPermission()) emptyList()
                else getAdapter()?.bondedDevices
                    ?.filter { targetNames.isEmpty() || it.name in targetNames }
                    ?.filter {
                        // Three checks run in turn, each only while the earlier ones said no, and
                        // an exception counts as not connected. For example, a device missing from
                        // the proxy list, or with a null proxy, is still listed if isConnected()
                        // returns true.
                        var isConnected = try { headsetProfile?.connectedDevices?.any { s -> s.address == it.address } == true }
                        catch (_: Exception) { false }
                        // Fall back to the hidden BluetoothDevice.isConnected()
                        if (!isConnected) {
                            try {
                                if (it.javaClass.getMethod("isConnected").invoke(it) as Boolean) isConnected = true
                            } catch (_: Exception) {}
                        }
                        if (!isConnected) {
                            try {
                                // A null proxy gives 0, which equals STATE_DISCONNECTED, so the
                                // device counts as not connected.
                                if ((headsetProfile?.getConnectionState(it) ?: 0) == BluetoothProfile.STATE_CONNECTED) isConnected = true
                            } catch (_: Exception) {}
                        }
                        isConnected
                    }
                    ?.mapNotNull { it.name }
                // A null adapter leaves the chain null, giving an empty list.
                result.success(connected ?: emptyList<String>())
            }

            "pairAndConnectByName" -> {
                val name = call.argument<String>("name") ?: run { result.error("INVALID_ARG", "Device name is required", null); return }
                // Only the scan path uses this timeout, with 30000 ms by default; the bonded path
                // relies on the connection checks instead.
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 30000
                if (!hasBluetoothPermission()) { result.error("PERMISSION_DENIED", "Bluetooth permission required", null); return }
                if (getAdapter() == null) { result.error("NO_BLUETOOTH", "Bluetooth adapter not available", null); return }
                // Checks run in order (permission, adapter, enabled), and the first failure
                // answers with its error code.
                if (!getAdapter()!!.isEnabled) { result.error("BLUETOOTH_DISABLED", "Bluetooth is not enabled", null); return }

                // A request still in progress is answered false, and its receivers are removed.
                pendingResult?.success(false)
                // resetState clears pendingResult, so the new reply must be stored after it.
                resetState()
                pendingResult = result

                // Check bonded first
                val bonded = getAdapter()?.bondedDevices?.firstOrNull { it.name == name }
                if (bonded != null) {
                    pendingDevice = bonded
                    connectHeadset(bonded)
                    return
                }

                // Scan for new device
                discoveryReceiver = object : BroadcastReceiver() {
                    override fun onReceive(c: Context, intent: Intent) {
                        when (intent.action) {
                            BluetoothDevice.ACTION_FOUND -> {
                                val d = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                                // Found devices whose name is still null never match.
                                if (d.name == name) {
                                    // Discovery is cancelled before bonding; createBond throwing
                                    // answers PAIRING_FAILED and removes both receivers.
                                    getAdapter()?.cancelDiscovery()
                                    pendingDevice = d
                                    try {
                                        d.javaClass.getMethod("createBond").invoke(d)
                                    } catch (_: Exception) {
                                        this@BluetoothPlugin.pendingResult?.error("PAIRING_FAILED", "Cannot initiate pairing", null)
                                        resetState()
                                    }
                                }
                            }
                            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                                // Cancelling the discovery for a found device also ends up here;
                                // the bond receiver answers that request.
                                if (pendingDevice != null) return
                                // Discovery ended with no matching device, so the request is
                                // answered false.
                                this@BluetoothPlugin.pendingResult?.success(false)
                                resetState()
                            }
                        }
                    }
                }

                bondReceiver = object : BroadcastReceiver() {
                    override fun onReceive(c: Context, intent: Intent) {
                        if (intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                        val d = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                        // Bond changes arrive for every device, so only the requested name is
                        // handled.
                        if (d.name != name) return
                        // A missing state (-1) and BOND_BONDING are ignored; only the final states
                        // end the request.
                        when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                            // connectHeadset answers the request, either at once or through the
                            // delayed checks.
                            BluetoothDevice.BOND_BONDED -> connectHeadset(d)
                            BluetoothDevice.BOND_NONE -> {
                                this@BluetoothPlugin.pendingResult?.error("PAIRING_FAILED", "Pairing failed", null)
                                resetState()
                            }
                        }
                    }
                }

                // Both receivers are registered before discovery starts, so no early ACTION_FOUND
                // is missed.
                activity.registerReceiver(discoveryReceiver, IntentFilter().apply {
                    addAction(BluetoothDevice.ACTION_FOUND)
                    addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                })
                activity.registerReceiver(bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))

                if (getAdapter()?.startDiscovery() != true) {
                    pendingResult?.error("DISCOVERY_FAILED", "Failed to start device discovery", null)
                    // Unregisters the two receivers that were just registered.
                    resetState()
                    return
                }

                // Timeout: cancel discovery & clean up after specified duration
                Handler(Looper.getMainLooper()).postDelayed({
                    // pendingResult still holding this call means no other path has answered
                    // it yet. Every answering path runs resetState, which clears it, so this
                    // timeout does nothing after a reply or once a newer request has started.
                    if (pendingResult === result) {
                        getAdapter()?.cancelDiscovery()
                        pendingResult?.error("PAIRING_TIMEOUT", "Device not found within timeout: $name", null)
                        resetState()
                    }
                }, timeoutMs.toLong())
            }

            "disconnectHfp" -> {
                val name = call.argument<String>("name") ?: run {
                    result.error("INVALID_ARG", "Device name is required", null); return
                }
                if (!hasBluetoothPermission()) {
                    result.error("PERMISSION_DENIED", "Bluetooth permission required", null); return
                }

                // Lookup is by exact name among bonded devices only.
                val device = getAdapter()?.bondedDevices?.firstOrNull { it.name == name }
                val wasConnected = if (device == null) {
                    false
                } else {
                    val connectedList = headsetProfile?.connectedDevices
                    connectedList?.any { it.address == device.address } == true
                }

                // Answers true when the named device is absent from the headset's connected list,
                // including when no bonded device has that name or the proxy is null, and false
                // while it is still listed.
                result.success(!wasConnected)
            }

            else -> result.notImplemented()
        }
    }
}
