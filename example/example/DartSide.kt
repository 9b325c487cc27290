/*
 * Drives MainActivity's platform channels from a test the way the Dart side would. Each call
 * dispatches a MethodCall on a named channel through the activity's DartExecutor, with a Result
 * that prints the reply. It then idles the main looper and prints what the native side sent back
 * to Dart. Some steps raise a platform event instead, such as a network callback, a broadcast or a
 * key press, and then read the events that followed. The activity must be set up first, because
 * dart comes from its engine.
 */
package example

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import com.zalvotix.tourism.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * Starts MainActivity under Robolectric and plays the Dart side through the Flutter stand-in: one
 * call or more on each channel, a volume key, then closing the activity. Every reply and every
 * event sent back to Dart is printed. Run: mvn -q test-compile exec:exec@app
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    /**
     * Set once in run from the live activity's engine; call and events throw if used before that.
     */
    private lateinit var dart: DartExecutor

    private fun call(channel: String, method: String, args: Map<String, Any?>? = null) {
        dart.dispatch(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) = println("$channel $method -> $result")
            override fun error(code: String, message: String?, details: Any?) = println("$channel $method -> error $code: $message")
            override fun notImplemented() = println("$channel $method -> not implemented")
        })
        // Events are read right after each call so that every printed event sits under the call
        // that caused it.
        events()
    }

    private fun events() {
        // Runs the tasks queued on the main looper, so replies and events that handlers post
        // rather than send at once are in sent before it is read; the printed list is then cleared
        // so the next read shows only new messages.
        shadowOf(Looper.getMainLooper()).idle()
        dart.sent.forEach { println("  event to Dart on ${it.channel}: ${it.call.method} ${it.call.arguments ?: ""}") }
        dart.sent.clear()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Granted before the activity is built, so the permissions already hold when it starts.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        dart = activity.flutterEngine.dartExecutor

        call("wifi_validation", "validateWifi", mapOf("ssid" to "Putuo-Guest", "password" to "welcome123"))
        println("  (the network becomes available)")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The callbacks are copied first, so one that unregisters while handling onAvailable does
        // not change the list being walked; every registered callback gets the same network.
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        call("system_properties", "getProperty", mapOf("key" to "ro.build.version.sdk"))

        call("com.putuo.guide/audio", "updateNotification", mapOf("status" to "Guiding", "duration" to "01:23"))
        call("com.putuo.guide/audio", "isBluetoothScoAvailable")
        call("com.putuo.guide/audio", "startBluetoothSco")
        call("com.putuo.guide/audio", "enableAEC", mapOf("audioSessionId" to 7))
        call("com.putuo.guide/audio", "getAECStatus")
        call("com.putuo.guide/audio", "getAECCapabilities")
        call("com.putuo.guide/audio", "disableAEC")
        call("com.putuo.guide/audio", "stopBluetoothSco")

        call("com.putuo.guide/bluetooth_settings", "getBluetoothStatus")
        call("com.putuo.guide/bluetooth_settings", "openBluetoothSettings")

        call("com.zalvotix.tourism/screen_state", "getCurrentScreenStatus")
        println("  (the screen turns off)")
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // A broadcast is not a channel call, so the events it causes are read separately here.
        events()

        call("com.zalvotix.tourism/audio_session", "initAudioSession")
        call("com.zalvotix.tourism/audio_session", "requestAudioFocus")
        println("  (headphones are unplugged)")
        app.sendBroadcast(Intent("android.media.AUDIO_BECOMING_NOISY"))
        events()

        call("com.zalvotix.tourism/phone_state", "initCallStateListener")
        call("com.zalvotix.tourism/phone_state", "getCurrentCallState")

        call("hfp", "connectedHfpDevices")
        call("hfp", "disconnectHfp", mapOf("name" to "Guide Headset"))

        println("volume up key consumed: " + activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        events()

        // Walks the activity through pause, stop and destroy in the order Android uses.
        controller.pause().stop().destroy()
        println("activity closed")
    }
}
