package com.zalvotix.tourism

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import java.time.Duration

/** Every answer one call got, as the Dart side sees it: a value, "error CODE" or "notImplemented". */
class Reply : MethodChannel.Result {
    val answers = mutableListOf<Any?>()
    val value get() = answers.single()
    override fun success(result: Any?) { answers += result }
    override fun error(code: String, message: String?, details: Any?) { answers += "error $code" }
    override fun notImplemented() { answers += "notImplemented" }
}

/** Starts MainActivity under Robolectric and plays the Dart side through the Flutter stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()
    val headset: BluetoothHeadset = Shadow.newInstanceOf(BluetoothHeadset::class.java)

    fun launch(vararg granted: String): MainActivity {
        shadowOf(app).grantPermissions(*granted)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Bluetooth on, with a headset proxy that the activity's parts receive when they ask. */
    fun bluetoothOn() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
    }

    fun device(name: String, address: String): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    fun call(channel: String, method: String, args: Map<String, Any?>? = null) =
        Reply().also { activity.flutterEngine.dartExecutor.dispatch(channel, MethodCall(method, args), it); idle() }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        idle()
    }

    /** The calls sent to Dart on a channel: method, then arguments where there are any. */
    fun events(channel: String) = activity.flutterEngine.dartExecutor.sent
        .filter { it.channel == channel }.map { listOfNotNull(it.call.method, it.call.arguments) }
}
