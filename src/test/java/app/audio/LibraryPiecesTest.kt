/*
 * Checks the audio focus listener, BluetoothConnectionCheck and the plugin lock under Robolectric.
 * The focus tests build a fresh listener for each code over the same plugin, so whatever carries
 * over from a loss to a gain lives on the plugin. The Handler test posts to the main looper and
 * sees results only after idling it.
 */
package app.audio

import android.os.Handler
import android.os.Looper
import androidx.core.util.Consumer
import audiofocus.FocusChangeHandler
import config.FocusMode
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import media.AudioPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playback.PlaybackPlugin
import playback.Player
import plugins.MethodChannelPlugin
import java.util.concurrent.Callable

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    /**
     * paused holds the opposite of playing, so playing=false gives a player that is already paused
     * when focus is lost.
     */
    private fun playback(playing: Boolean) = PlaybackPlugin().apply {
        player = Player().apply { source = "tour-01.mp3"; paused.set(!playing) }
        options.focusMode = FocusMode.PAUSE_RESUME
    }

    @Test
    fun focusLossPausesAPlayingPlayerAndGainResumesItInPauseResumeMode() {
        // Each of the three loss codes must pause a playing player and set resumeOnGain, and gain
        // 1 must start it again.
        for (loss in listOf(-1, -2, -3)) {
            val plugin = playback(playing = true)
            AudioFocusListener(4, plugin).onAudioFocusChange(loss)
            assertTrue(plugin.player.paused.get() && plugin.player.resumeOnGain.get())
            AudioFocusListener(4, plugin).onAudioFocusChange(1)
            assertTrue(plugin.player.isPlaying)
        }
        // A player that was already paused is not marked to resume, so a later gain leaves it
        // stopped.
        val stopped = playback(playing = false)
        AudioFocusListener(4, stopped).onAudioFocusChange(-1)
        AudioFocusListener(4, stopped).onAudioFocusChange(1)
        assertFalse(stopped.player.resumeOnGain.get() || stopped.player.isPlaying)

        // With no focus mode set, a gain after a loss does not restart playback.
        val otherMode = playback(playing = true).apply { options.focusMode = null }
        AudioFocusListener(4, otherMode).onAudioFocusChange(-1)
        AudioFocusListener(4, otherMode).onAudioFocusChange(1)
        assertFalse(otherMode.player.isPlaying)
    }

    @Test
    fun otherKindsForwardTheFocusCode() {
        val seen = mutableListOf<String>()
        val player = object : AudioPlayer {
            override fun handleFocusLoss() { seen += "loss" }
            override fun sendEvent(event: String, value: Int) { seen += "$event $value" }
        }
        // Kind 1 sends onAudioFocusChanged with the code for each change; of the two codes tried,
        // only -1 also calls handleFocusLoss, before the event. Kinds 2 and 3 pass the code to the
        // FocusChangeHandler unchanged.
        AudioFocusListener(1, player).onAudioFocusChange(-2)
        AudioFocusListener(1, player).onAudioFocusChange(-1)
        val handler = FocusChangeHandler { seen += "handled $it" }
        AudioFocusListener(2, handler).onAudioFocusChange(1)
        AudioFocusListener(3, handler).onAudioFocusChange(-3)
        assertEquals(listOf("onAudioFocusChanged -2", "loss", "onAudioFocusChanged -1", "handled 1", "handled -3"), seen)
    }

    @Test
    fun aCallIsProcessedUnderTheLockThenAnswered() {
        val seen = mutableListOf<String>()
        val plugin = object : MethodChannelPlugin() {
            override fun onCall(call: MethodCall) {
                if (call.method == "fail") throw IllegalStateException()
                seen += "${call.method} locked=${Thread.holdsLock(lock)}"
            }
        }
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { seen += "answered $result locked=${Thread.holdsLock(MethodChannelPlugin.lock)}" }
            override fun error(code: String, message: String?, details: Any?) {}
            override fun notImplemented() {}
        }
        BluetoothConnectionCheck(plugin, MethodCall("pair", null), result).run()
        assertEquals(listOf("pair locked=true", "answered null locked=false"), seen)
        // When onCall throws, the Result is never answered, so seen keeps its two entries.
        runCatching { BluetoothConnectionCheck(plugin, MethodCall("fail", null), result).run() }
        assertEquals(2, seen.size)
    }

    @Test
    fun aCallablesResultReachesTheConsumerThroughTheHandler() {
        val received = mutableListOf<Any?>()
        // The second Callable throws, yet its consumer still receives null, so a failing Callable
        // is reported rather than dropped.
        for (callable in listOf(Callable { "found" }, Callable { throw IllegalStateException() })) {
            BluetoothConnectionCheck().apply {
                first = Handler(Looper.getMainLooper())
                second = callable
                third = Consumer<Any?> { received += it }
            }.run()
        }
        // Nothing arrives before the looper runs, showing that run only posts the delivery.
        assertTrue(received.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("found", null), received)
    }
}
