/*
 * Checks MainActivity around its own lifecycle: the volume keys it consumes and reports to Dart,
 * and what closing it releases. The main test starts a call-state listener, audio focus, effects
 * and a SCO attempt through the channels. It then closes the activity through the controller and
 * checks that each of these is released. Last, it plays screen, call and timer events to show that
 * none of them still reaches Dart.
 */
package com.zalvotix.tourism

import android.Manifest.permission.READ_PHONE_STATE
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.media.AudioManager
import android.telephony.TelephonyManager
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LifecycleTest : AppTest() {
    /**
     * onKeyDown's return value tells whether the key was consumed.
     */
    private fun key(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test
    fun volumeKeysAreSentToDartAndConsumed() {
        launch()
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP))
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN))
        // Any other key is neither consumed nor reported.
        assertFalse(key(KeyEvent.KEYCODE_A))
        assertEquals(listOf(listOf("volumeUp"), listOf("volumeDown")), events("com.zalvotix.tourism/volume_key"))
    }

    @Test
    fun closingTheActivityReleasesWhatItHolds() {
        bluetoothOn()
        shadowOf(headset).addConnectedDevice(device("Guide Headset", "00:11:22:33:44:55"))
        launch(READ_PHONE_STATE)
        val audioManager = activity.audioManager
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true)
        call("com.zalvotix.tourism/audio_session", "initAudioSession")
        call("com.zalvotix.tourism/audio_session", "requestAudioFocus")
        call("com.zalvotix.tourism/phone_state", "initCallStateListener")
        call("com.putuo.guide/audio", "enableAEC", mapOf("audioSessionId" to 7))
        val sco = call("com.putuo.guide/audio", "startBluetoothSco")
        // Kept before closing, so the later checks read the same handler that the calls used.
        val state = activity.audioChannelHandler
        val telephony = shadowOf(activity.getSystemService(TelephonyManager::class.java))

        // Pause, stop and destroy, in the order the system uses.
        controller.pause().stop().destroy()
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        assertFalse(state.scoConnecting)
        assertNull(state.aecManager.currentSessionId)
        assertFalse(state.receiverRegistered)
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET))
        assertNull(state.headset)
        // Zero flags means the call-state listener was removed.
        assertEquals(0, telephony.eventFlags)
        // The request object that took focus is the one that is abandoned.
        assertEquals(activity.audioFocusRequest, shadowOf(audioManager).lastAbandonedAudioFocusRequest)

        broadcast(Intent(Intent.ACTION_SCREEN_OFF))
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        // Ten seconds let any pending SCO poll or timeout fire.
        idle(10_000)
        // single() shows the open SCO reply got exactly one answer, "SCO stopped", given when the
        // activity closed.
        assertEquals(mapOf("success" to false, "message" to "SCO stopped"), sco.value)
        // Only the onCallIdle sent when the listener started is seen; the ringing state after
        // closing is not reported.
        assertEquals(listOf("onCallIdle"), events("com.zalvotix.tourism/phone_state").map { it[0] })
        assertTrue(events("com.zalvotix.tourism/screen_state").isEmpty())
    }

    @Test
    fun closingTheActivityBeforeAnyAudioSessionReleasesTheRest() {
        // Closing with nothing started still unregisters every receiver, and nothing fails.
        launch()
        controller.pause().stop().destroy()
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())
    }
}
