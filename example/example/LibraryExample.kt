/*
 * Exercises the app's library pieces one at a time under Robolectric and prints what each did. The
 * pieces are audio focus changes on a playback plugin, a method call run under the plugin lock, a
 * Callable's result handed to a Consumer through a Handler, a foreground start with a masked type,
 * and a parcel and binder round trip for sign-in. Work that goes through a Handler shows only
 * after the main looper is idled.
 */
package example

import android.app.Notification
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import androidx.core.util.Consumer
import app.audio.AudioFocusListener
import app.audio.BluetoothConnectionCheck
import app.compat.ApiCompat
import app.ipc.IntentResult
import app.ipc.ResultParcel
import callback.SignInCallback
import com.google.android.gms.common.ConnectionResult
import config.FocusMode
import id.flutter.flutter_background_service.BackgroundService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import playback.PlaybackPlugin
import playback.Player
import plugins.MethodChannelPlugin
import response.ResponseDetails
import java.util.concurrent.Callable

/**
 * One short use of each library piece built into the app, under Robolectric for the platform
 * objects. Run: mvn -q test-compile exec:exec@library
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Test
    fun run() {
        // A player reacting to focus changes (AudioFocusListener's default kind)
        val plugin = PlaybackPlugin().apply {
            player = Player().apply { source = "tour-01.mp3" }
            options.focusMode = FocusMode.PAUSE_RESUME
        }
        // Kind 4 acts on a PlaybackPlugin in PAUSE_RESUME mode: when the player is playing, a loss
        // code such as -1 pauses it and marks it to resume, and gain code 1 then starts it again.
        val focus = AudioFocusListener(4, plugin)
        focus.onAudioFocusChange(-1)
        println("focus lost: paused=${plugin.player.paused}, resumeOnGain=${plugin.player.resumeOnGain}")
        focus.onAudioFocusChange(1)
        println("focus gained: playing=${plugin.player.isPlaying}")

        // A call processed under the plugin's lock, then answered
        val processor = object : MethodChannelPlugin() {
            override fun onCall(call: MethodCall) = println("processing ${call.method}, lock held: ${Thread.holdsLock(lock)}")
        }
        // Runs onCall with MethodChannelPlugin.lock held, then answers the Result with null after
        // the lock is released.
        BluetoothConnectionCheck(processor, MethodCall("pair", null), object : MethodChannel.Result {
            override fun success(result: Any?) = println("call answered: $result")
            override fun error(code: String, message: String?, details: Any?) {}
            override fun notImplemented() {}
        }).run()

        // A Callable's result posted to a consumer on a Handler
        BluetoothConnectionCheck().apply {
            first = Handler(Looper.getMainLooper())
            second = Callable { "headset found" }
            third = Consumer<Any?> { println("consumer got: $it") }
        }.run()
        // The consumer is reached through a post to the handler, so its line prints only here.
        shadowOf(Looper.getMainLooper()).idle()

        // startForeground with a masked service type
        val service = Robolectric.buildService(BackgroundService::class.java).create().get()
        val notification = Notification.Builder(service, "guide").setSmallIcon(android.R.drawable.ic_btn_speak_now).build()
        // The type passed is masked before it reaches the service: 0x141 comes out as 0x41.
        ApiCompat.startForegroundWithType(service, 7, notification, 0x141)
        println("foreground notification id: ${shadowOf(service).lastForegroundNotificationId}, type: 0x${Integer.toHexString(service.foregroundServiceType)}")

        // A parcel written and read back, then a sign-in response delivered through the binder
        val parcel = Parcel.obtain()
        IntentResult(3, -1, Intent("guide.DONE")).writeToParcel(parcel, 0)
        // Rewinds to the start, since writing left the position at the end and reading from there
        // would find nothing.
        parcel.setDataPosition(0)
        val back = IntentResult.CREATOR.createFromParcel(parcel)
        println("IntentResult read back: ${back.requestCode}, ${back.resultCode}, ${back.data?.action}")

        val callback = object : SignInCallback("guide.ISignInCallbacks", 1, Handler(Looper.getMainLooper())) {
            override fun onSignInComplete(response: ResultParcel) = println("sign-in response: attempt ${response.attempt}, status ${response.status}")
        }
        val data = Parcel.obtain()
        // The token must equal the callback's descriptor, which the stub checks before reading
        // arguments.
        data.writeInterfaceToken("guide.ISignInCallbacks")
        // 1 marks the argument that follows as present; a 0 would stand for a null response.
        data.writeInt(1)
        ResultParcel(2, ConnectionResult(ConnectionResult.SUCCESS), ResponseDetails()).writeToParcel(data, 0)
        data.setDataPosition(0)
        val reply = Parcel.obtain()
        // Code 8 hands the ResultParcel to onSignInComplete by posting to the callback's handler,
        // so the response line prints only after the idle below.
        println("transaction 8 handled: ${callback.transact(8, data, reply, 0)}")
        shadowOf(Looper.getMainLooper()).idle()
    }
}
