/*
 * Plays Dart calls on the com.putuo.guide/audio channel and checks the notification, SCO and
 * audio-effect state they leave on the Robolectric shadows. A startBluetoothSco call is not
 * answered at once: its reply stays open until a SCO state broadcast, a poll of isBluetoothScoOn
 * or a timeout settles it. So the tests advance the main looper with idle() between steps and read
 * the reply afterwards. Audio effects exist only once descriptors are registered with
 * ShadowAudioEffect before launch; without them every effect reports unavailable.
 */
package com.zalvotix.tourism

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioEffect
import java.util.UUID

class AudioChannelTest : AppTest() {
    private val audio = "com.putuo.guide/audio"
    /**
     * Read through the activity, so it is usable only after launch().
     */
    private val audioManager get() = activity.audioManager

    /**
     * Sends the system's SCO state broadcast and idles the looper, so the activity's receiver
     * handles it before the next assertion.
     */
    private fun sco(state: Int) = broadcast(
        Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state)
    )

    /**
     * The map that startBluetoothSco answers with, built one way for every expected outcome.
     */
    private fun answer(success: Boolean, message: String) = mapOf("success" to success, "message" to message)

    /** Bluetooth on, SCO usable off call and a connected headset: every check passes. */
    private fun launchWithHeadset() {
        bluetoothOn()
        shadowOf(headset).addConnectedDevice(device("Guide Headset", "00:11:22:33:44:55"))
        launch()
        // Set after launch on the activity's AudioManager; without it startBluetoothSco stops at
        // "Bluetooth SCO not available", as the check-order test shows.
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true)
    }

    @Test
    fun updateNotificationPostsTheOngoingVoiceNotification() {
        launch()
        // The status and duration are joined with " - ": "Guiding" and "01:23" give "Guiding -
        // 01:23".
        assertEquals(true, call(audio, "updateNotification", mapOf("status" to "Guiding", "duration" to "01:23")).value)
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        val notification = shadowOf(manager).getNotification(1001)
        assertEquals("Tourism Guide", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Guiding - 01:23", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("voice_recording_channel").importance)

        // Building the foreground notification still leaves a single notification, so it replaces
        // the first one or posts none.
        assertEquals(true, call(audio, "buildForegroundNotification").value)
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun startBluetoothScoConnectsWhenTheStateBroadcastSaysSo() {
        launchWithHeadset()
        // The reply is held until SCO connects, fails or times out, but the mode switches at once.
        val reply = call(audio, "startBluetoothSco")
        assertTrue(reply.answers.isEmpty())
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)

        // A second request while the first is pending is answered at once and leaves the held
        // reply open.
        assertEquals(answer(false, "SCO connection already in progress"), call(audio, "startBluetoothSco").value)
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTED)
        assertEquals(answer(true, "SCO connected successfully"), reply.value)
        // Once connected, a new request is answered at once.
        assertEquals(answer(true, "SCO already connected"), call(audio, "startBluetoothSco").value)

        // Ten seconds run past the 7-second timeout seen in the poll test, and the first reply
        // still has one answer, so the timeout adds nothing after success.
        idle(10_000)
        assertEquals(1, reply.answers.size)
        assertEquals(true, call(audio, "stopBluetoothSco").value)
        assertFalse(activity.audioChannelHandler.scoConnected)
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    }

    @Test
    fun startBluetoothScoFailsOnDisconnectOrErrorWhileConnecting() {
        launchWithHeadset()
        val disconnected = call(audio, "startBluetoothSco")
        // CONNECTING counts only as progress and leaves the reply open.
        sco(AudioManager.SCO_AUDIO_STATE_CONNECTING)
        assertTrue(disconnected.answers.isEmpty())
        // DISCONNECTED during the attempt ends it as failed.
        sco(AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
        assertEquals(answer(false, "SCO connection failed"), disconnected.value)

        val error = call(audio, "startBluetoothSco")
        sco(AudioManager.SCO_AUDIO_STATE_ERROR)
        assertEquals(answer(false, "SCO connection error"), error.value)
        // ERROR ends the attempt and clears the connecting flag, so a later request can start
        // again.
        assertFalse(activity.audioChannelHandler.scoConnecting)
    }

    @Test
    fun startBluetoothScoIsConnectedByThePollOrEndedByTheTimeout() {
        launchWithHeadset()
        val polled = call(audio, "startBluetoothSco")
        // Forcing the shadow's SCO flag off means only the poll can notice the connection, since
        // no broadcast is sent.
        audioManager.isBluetoothScoOn = false
        idle(400)
        assertTrue(polled.answers.isEmpty())
        audioManager.isBluetoothScoOn = true
        // Turned on at 400 ms, the connection is answered within the next 200 ms by the poll.
        idle(200)
        assertEquals(answer(true, "SCO connected successfully"), polled.value)
        call(audio, "stopBluetoothSco")
        // Lets any work queued by the first attempt run out before the timeout case starts.
        idle(1_000)

        val timedOut = call(audio, "startBluetoothSco")
        audioManager.isBluetoothScoOn = false
        // Timeline from the call at 0 ms: nothing at 6,900 ms, then the timeout answer at 7,000
        // ms.
        idle(6_900)
        assertTrue(timedOut.answers.isEmpty())
        idle(100)
        assertEquals(answer(false, "SCO connection timeout"), timedOut.value)
        assertFalse(activity.audioChannelHandler.scoConnecting)
    }

    @Test
    fun startBluetoothScoChecksBluetoothThenScoThenTheHeadset() {
        launch()
        // Each failing check answers at once with its own message, in this order: adapter enabled,
        // SCO available off call, headset connected.
        assertEquals(answer(false, "Bluetooth is not enabled"), call(audio, "startBluetoothSco").value)
        shadowOf(adapter).setEnabled(true)
        assertEquals(answer(false, "Bluetooth SCO not available"), call(audio, "startBluetoothSco").value)
        // isBluetoothScoAvailable is false in the same state where startBluetoothSco stops at the
        // SCO check.
        assertEquals(false, call(audio, "isBluetoothScoAvailable").value)
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true)
        assertEquals(answer(false, "No Bluetooth audio device connected"), call(audio, "startBluetoothSco").value)
        // With no handler, the channel answers with an error code instead of a result map.
        activity.audioChannelHandler = null
        assertEquals("error NOT_INITIALIZED", call(audio, "startBluetoothSco").value)
    }

    @Test
    fun enableAecWithoutEffectsOnTheDevice() {
        launch()
        // Without audioSessionId the call is refused before any effect is touched.
        assertEquals("error INVALID_ARGS", call(audio, "enableAEC").value)
        // With no effects registered nothing is available or enabled, and the answer holds only
        // the AEC keys.
        assertEquals(mapOf("aec_enabled" to false, "aec_available" to false), call(audio, "enableAEC", mapOf("audioSessionId" to 7)).value)
        // The status still records session 7 although no effect was enabled.
        assertEquals(
            mapOf("aec_enabled" to false, "ns_enabled" to false, "agc_enabled" to false, "audio_session_id" to 7),
            call(audio, "getAECStatus").value
        )
    }

    @Test
    fun enableAecEnablesEveryAvailableEffectUntilDisabled() {
        listOf(AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC).forEach {
            // Registered before launch so that the capability checks see all three types; each
            // descriptor's type is the effect's type UUID, and its uuid is random.
            ShadowAudioEffect.addEffect(AudioEffect.Descriptor(it.toString(), UUID.randomUUID().toString(), "", "", ""))
        }
        launch()
        val all = mapOf("aec_available" to true, "ns_available" to true, "agc_available" to true)
        assertEquals(all, call(audio, "getAECCapabilities").value)
        // With enableNS false, noise suppression is left out of the answer map altogether, while
        // AEC and AGC are enabled.
        assertEquals(mapOf("aec_enabled" to true, "agc_enabled" to true), call(audio, "enableAEC", mapOf("audioSessionId" to 7, "enableNS" to false)).value)
        assertEquals(
            mapOf("aec_enabled" to true, "ns_enabled" to false, "agc_enabled" to true, "audio_session_id" to 7),
            call(audio, "getAECStatus").value
        )
        // Disabling turns every effect off and makes the status report session -1.
        assertEquals(true, call(audio, "disableAEC").value)
        assertEquals(
            mapOf("aec_enabled" to false, "ns_enabled" to false, "agc_enabled" to false, "audio_session_id" to -1),
            call(audio, "getAECStatus").value
        )
    }
}
