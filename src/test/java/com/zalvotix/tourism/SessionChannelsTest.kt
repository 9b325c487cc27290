/*
 * Plays Dart calls on the Bluetooth settings, screen state, audio session and phone state
 * channels, and checks the events the activity sends back, as recorded in DartExecutor.sent.
 * Telephony is shadowed by PermissionCheckingTelephonyManager, so registering a call-state
 * listener without READ_PHONE_STATE throws. The phone tests show that the channel answers that
 * case with PERMISSION_DENIED.
 */
package com.zalvotix.tourism

import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.media.AudioManager
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelephonyManager

/** The host's TelephonyManager, which refuses call-state listeners without READ_PHONE_STATE. */
@Implements(TelephonyManager::class)
class PermissionCheckingTelephonyManager : ShadowTelephonyManager() {
    /**
     * Overrides listen so that a missing grant throws SecurityException before Robolectric records
     * the listener.
     */
    @Implementation
    override fun listen(listener: PhoneStateListener, events: Int) {
        // 0 is PackageManager.PERMISSION_GRANTED; any other result is refused.
        if (RuntimeEnvironment.getApplication().checkSelfPermission(READ_PHONE_STATE) != 0) throw SecurityException(READ_PHONE_STATE)
        super.listen(listener, events)
    }
}

/**
 * Installs the permission-checking shadow for every test in this class.
 */
@Config(shadows = [PermissionCheckingTelephonyManager::class])
class SessionChannelsTest : AppTest() {
    private val settings = "com.putuo.guide/bluetooth_settings"
    private val screen = "com.zalvotix.tourism/screen_state"
    private val session = "com.zalvotix.tourism/audio_session"
    private val phone = "com.zalvotix.tourism/phone_state"
    /**
     * A getter, so each use reads the TelephonyManager shadow of the activity that is running
     * after launch.
     */
    private val telephony get() = shadowOf(activity.getSystemService(TelephonyManager::class.java))

    @Test
    fun bluetoothSettingsAnswersAndOpensTheSettingsScreen() {
        launch()
        assertEquals(true, call(settings, "getBluetoothStatus").value)
        assertEquals(true, call(settings, "openBluetoothSettings").value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.BLUETOOTH_SETTINGS", started.action)
        // The settings screen is opened in a new task.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun screenStatusAndScreenBroadcastsReachDart() {
        launch()
        assertEquals(true, call(screen, "getCurrentScreenStatus").value)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        // The status follows PowerManager.isInteractive and is read again on each call.
        assertEquals(false, call(screen, "getCurrentScreenStatus").value)

        broadcast(Intent(Intent.ACTION_SCREEN_OFF))
        broadcast(Intent(Intent.ACTION_SCREEN_ON))
        // Screen broadcasts reach Dart with an empty-string argument, which events() keeps because
        // it is not null.
        assertEquals(listOf(listOf("onScreenOff", ""), listOf("onScreenOn", "")), events(screen))
    }

    @Test
    fun audioSessionTakesFocusAndReportsFocusAndNoise() {
        launch()
        assertEquals(true, call(session, "initAudioSession").value)
        assertEquals(true, call(session, "activateSession").value)
        assertEquals(true, call(session, "requestAudioFocus").value)
        val request = shadowOf(activity.audioManager).lastAudioFocusRequest.audioFocusRequest
        // The request the shadow recorded is the activity's own, so the listener it carries is the
        // one under test.
        assertEquals(activity.audioFocusRequest, request)

        // Calling the listener directly shows that the raw focus code goes to Dart: -2 for
        // AUDIOFOCUS_LOSS_TRANSIENT.
        request.onAudioFocusChangeListener!!.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        broadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertEquals(listOf(listOf("onAudioFocusChange", -2), listOf("onBecomingNoisy")), events(session))

        shadowOf(activity.audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED)
        // A delayed grant is answered as not granted.
        assertEquals(false, call(session, "requestAudioFocus").value)
        // Abandoning answers null and abandons the same request object.
        assertEquals(null, call(session, "abandonAudioFocus").value)
        assertEquals(request, shadowOf(activity.audioManager).lastAbandonedAudioFocusRequest)

        // After dispose the noisy receiver is gone, so the second broadcast adds no event.
        assertEquals(null, call(session, "dispose").value)
        broadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        assertEquals(1, events(session).count { it[0] == "onBecomingNoisy" })
    }

    @Test
    fun callStatesReachDartWhileTheListenerRuns() {
        launch(READ_PHONE_STATE)
        assertEquals("Phone state listener initialized successfully", call(phone, "initCallStateListener").value)
        // A second init is refused while a listener is active.
        assertEquals("Phone state listener already active", call(phone, "initCallStateListener").value)
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertEquals("ringing", call(phone, "getCurrentCallState").value)
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // The listener sends onCallIdle as soon as it is registered, then one event per state:
        // RINGING gives onRinging, OFFHOOK gives onCallStarted and IDLE gives onCallIdle.
        assertEquals(listOf("onCallIdle", "onRinging", "onCallStarted", "onCallIdle"), events(phone).map { it[0] })

        assertEquals("Phone state listener stopped successfully", call(phone, "stopCallStateListener").value)
        assertEquals("Phone state listener not active", call(phone, "stopCallStateListener").value)
        // After stopping, the ringing state goes unreported, so there are still four events.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertEquals(4, events(phone).size)
    }

    @Test
    fun phoneStateNeedsThePermission() {
        launch()
        // Without the grant, the shadow's listen throws and init answers PERMISSION_DENIED.
        assertEquals("error PERMISSION_DENIED", call(phone, "initCallStateListener").value)
        // Reading the call state needs no grant while the shadow's own permission flag still
        // allows it.
        assertEquals("idle", call(phone, "getCurrentCallState").value)
        // Turning that flag off makes reading the state throw, which the channel answers with
        // PERMISSION_DENIED.
        telephony.setReadPhoneStatePermission(false)
        call(phone, "initCallStateListener")
        assertEquals("error PERMISSION_DENIED", call(phone, "getCurrentCallState").value)
    }
}
