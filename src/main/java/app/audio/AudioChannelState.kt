/*
 * Manages the Bluetooth SCO audio route for MainActivity. Construction creates the notification
 * channel on Android 8+, requests the headset profile proxy and registers one receiver for SCO,
 * noisy-audio and headset broadcasts. onScoStateChanged applies SCO states to the scoConnected and
 * scoConnecting flags, cancels any pending poll, and completes pendingCallback on a final state
 * before clearing it. stopBluetoothSco works from the same state and answers any waiting callback
 * with false before dropping it. The connected, disconnected and error paths and stopBluetoothSco
 * all clear every message on the shared mainHandler, so anything else posted through it is dropped
 * at those points.
 */
package app.audio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.zalvotix.tourism.MainActivity

class AudioChannelState(
    @JvmField val context: MainActivity,
    val activity: MainActivity?
) {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @JvmField val aecManager = EchoCancellationManager()
    /**
     * This is the main-looper handler shared by the poll and the state handling.
     * removeCallbacksAndMessages(null) on it only removes messages posted through this Handler
     * instance, not messages posted through other Handler objects on the same looper.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    var audioFocusPending = false
    @JvmField var bluetoothAdapter: BluetoothAdapter? = null
    @JvmField var headset: BluetoothHeadset? = null
    /**
     * scoConnecting is set only by a CONNECTING state, which lets a later DISCONNECTED be told
     * apart from an idle one. Every final state clears both flags together.
     */
    var scoConnected = false
    var scoConnecting = false

    @JvmField val scoStateReceiver = AudioActionReceiver(0, this)
    @JvmField var receiverRegistered = false

    /**
     * This is the callback of a connect request that is waiting for an SCO outcome. Each
     * completion path calls complete and then sets the field to null, so a second broadcast cannot
     * answer the same caller again.
     */
    var pendingCallback: ScoResultCallback? = null
    var scoPollRunnable: ScoPollRunnable? = null
    var scoPollingCancelled = false

    init {
        // Notification channels exist only from API 26, and on older releases NotificationCompat
        // ignores the channel id used in buildNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(NotificationManager::class.java)
            ChannelHelper.prepareVoiceRecordingChannel()
            val channel = ChannelHelper.createVoiceRecordingChannel()
            ChannelHelper.setServiceDescription(channel)
            channel.setShowBadge(false)
            ChannelHelper.disableVibration(channel)
            ChannelHelper.disableLights(channel)
            nm?.createNotificationChannel(channel)
        }

        try {
            // getDefaultAdapter returns null on devices without Bluetooth. That case is only
            // logged, and headset stays null, so isBluetoothAudioConnected reports false.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null) {
                Log.w("AudioChannelHandler", "Bluetooth adapter not available")
            } else {
                // The platform delivers the headset proxy asynchronously to the listener, so it is
                // not yet available when the constructor returns.
                bluetoothAdapter?.getProfileProxy(
                    context,
                    BluetoothProfileListener(0, this),
                    BluetoothProfile.HEADSET
                )
            }
        } catch (e: Exception) {
            // A failure here is only logged and construction goes on, so the receiver below is
            // still registered.
            Log.e("AudioChannelHandler", "Error setting up Bluetooth profile listener", e)
        }

        try {
            // ACTION_SCO_AUDIO_STATE_UPDATED is a sticky broadcast, so registering delivers the
            // current SCO state straight away. The older CHANGED action is registered as well.
            val filter = IntentFilter().apply {
                addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
                addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
            }
            // receiverRegistered is set only after this call returns, so it stays false when
            // registration throws.
            context.registerReceiver(scoStateReceiver, filter)
            receiverRegistered = true
            Log.d("AudioChannelHandler", "✓ SCO state receiver registered successfully")
        } catch (e: Exception) {
            Log.e("AudioChannelHandler", "✗ Failed to register SCO state receiver", e)
        }
    }

    /**
     * Builds the ongoing, low-priority notification for voice recording. The content title comes
     * from a string resource, and the arguments are joined as "title - text", so ("Guide",
     * "Listening") shows "Guide - Listening".
     */
    fun buildNotification(title: String, text: String): Notification {
        // The activity's own intent is reused when an activity is present; otherwise a new one is
        // built for MainActivity. Either way its flags are replaced with SINGLE_TOP, so a tap
        // reuses an instance already on top instead of stacking a new one.
        val intent = if (activity != null) activity.intent else Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Request code 0 with FLAG_UPDATE_CURRENT means every call updates one shared
        // PendingIntent. FLAG_IMMUTABLE is mandatory from Android 12.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On Android 8 and later the notification is shown only if a channel with this id exists.
        val builder = NotificationCompat.Builder(context, "voice_recording_channel").apply {
            setContentTitle(context.getString(2131623969))
            setContentText("$title - $text")
            setSmallIcon(android.R.drawable.ic_btn_speak_now)
            setContentIntent(pendingIntent)
            // Ongoing means the user cannot swipe the notification away.
            setOngoing(true)
            setPriority(NotificationCompat.PRIORITY_LOW)
            setCategory("service")
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }

        return builder.build()
    }

    /**
     * Applies one AudioManager SCO state. An unknown value is only logged: 7 logs UNKNOWN(7) and
     * changes no flag, poll or callback.
     */
    fun onScoStateChanged(state: Int) {
        val stateStr = when (state) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> "CONNECTED"
            AudioManager.SCO_AUDIO_STATE_CONNECTING -> "CONNECTING"
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> "DISCONNECTED"
            AudioManager.SCO_AUDIO_STATE_ERROR -> "ERROR"
            else -> "UNKNOWN($state)"
        }
        Log.d("AudioChannelHandler", "🔊 SCO state changed: $stateStr")

        mainHandler.let { h ->
            when (state) {
                AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                    scoConnected = true
                    scoConnecting = false
                    // A confirmed connection ends the poll and all pending handler messages before
                    // the waiting caller is told true.
                    cancelScoPoll()
                    h.removeCallbacksAndMessages(null)

                    val isScoOn = audioManager.isBluetoothScoOn()
                    val mode = audioManager.mode
                    Log.d("AudioChannelHandler", "✓ SCO connected successfully")
                    Log.d("AudioChannelHandler", "  - isBluetoothScoOn: $isScoOn")
                    Log.d("AudioChannelHandler", "  - Audio mode: $mode")

                    pendingCallback?.complete(true, "SCO connected successfully")
                    pendingCallback = null
                }
                AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                    // This is read before the reset. Only a drop that interrupts a connect attempt
                    // fails the callback. A DISCONNECTED with no attempt running, such as the
                    // sticky state delivered at registration, leaves pendingCallback waiting.
                    val wasConnecting = scoConnecting
                    scoConnected = false
                    scoConnecting = false
                    cancelScoPoll()
                    h.removeCallbacksAndMessages(null)

                    if (wasConnecting) {
                        Log.w("AudioChannelHandler", "✗ SCO connection failed (disconnected while connecting)")
                        pendingCallback?.complete(false, "SCO connection failed")
                        pendingCallback = null
                    }
                }
                // CONNECTING only marks progress. The poll and pendingCallback keep waiting for a
                // final state.
                AudioManager.SCO_AUDIO_STATE_CONNECTING -> {
                    scoConnecting = true
                    Log.d("AudioChannelHandler", "⏳ SCO is connecting...")
                }
                // An error always fails the waiting caller, whether or not a connect was marked as
                // in progress.
                AudioManager.SCO_AUDIO_STATE_ERROR -> {
                    scoConnected = false
                    scoConnecting = false
                    cancelScoPoll()
                    h.removeCallbacksAndMessages(null)
                    Log.e("AudioChannelHandler", "✗ SCO connection error")
                    pendingCallback?.complete(false, "SCO connection error")
                    pendingCallback = null
                }
            }
        }
    }

    /**
     * Returns true as soon as the headset proxy lists any connected device, even if that device's
     * SCO audio link is down; the audio state of each device is only logged. A null proxy and any
     * exception both give false.
     */
    fun isBluetoothAudioConnected(): Boolean {
        return try {
            val devices = headset?.connectedDevices
            val hasDevices = devices?.isNotEmpty() == true
            Log.d("AudioChannelHandler", "Bluetooth audio device connected: $hasDevices")
            if (hasDevices) devices?.forEach { device ->
                val audioConnected = headset?.isAudioConnected(device) == true
                Log.d("AudioChannelHandler", "  - ${device.name}: audio=$audioConnected")
            }
            hasDevices
        } catch (e: Exception) {
            Log.e("AudioChannelHandler", "Error checking Bluetooth device connection", e)
            false
        }
    }

    fun stopBluetoothSco() {
        val am = audioManager
        Log.d("AudioChannelHandler", "=== Stopping Bluetooth SCO ===")

        // Step 1: Validate SCO state (internal and actual)
        try {
            // Remove any pending callbacks on the main handler
            mainHandler.let { h ->
                h.removeCallbacksAndMessages(null)
            }

            // Immediately cancel any pending callback and poll
            cancelScoPoll()
            // A caller still waiting on a connect is answered false before the callback is
            // dropped.
            pendingCallback?.complete(false, "SCO stopped")
            pendingCallback = null

            // Check actual AudioManager state
            val isActuallyOn = am.isBluetoothScoOn
            val currentMode = am.mode

            Log.d("AudioChannelHandler", "SCO state check:")
            Log.d("AudioChannelHandler", "  - Internal flags: connected=$scoConnected, connecting=$scoConnecting")
            Log.d("AudioChannelHandler", "  - Actual AudioManager state: isBluetoothScoOn=$isActuallyOn, mode=$currentMode")

            // Always clear internal flags - we're stopping regardless
            scoConnected = false
            scoConnecting = false

            // Early return if SCO is not actually active
            if (!isActuallyOn && currentMode == AudioManager.MODE_NORMAL) {
                Log.d("AudioChannelHandler", "ℹ️ SCO was not active (both internal and actual state indicate off)")
                return
            }

            Log.d("AudioChannelHandler", "🛑 Executing aggressive SCO stop sequence...")

            // Step 2: Restore system defaults
            // Set mode to NORMAL first
            am.mode = AudioManager.MODE_NORMAL

            // Abandon audio focus
            am.abandonAudioFocus(null)

            // Step 3: Sequential stopping (5 attempts)
            repeat(5) { i ->
                am.stopBluetoothSco()
                // Five stop calls run back to back here, and the posted ones below repeat them
                // later.
                am.isBluetoothScoOn = false

                // Delayed repeat of the stop for all but the last attempt
                if (i < 4) {
                    // Attempts 0 to 3 schedule a repeat at (i + 1) × 50 ms, landing at 50, 100,
                    // 150 and 200 ms. Each uses a fresh Handler, so clearing mainHandler in
                    // onScoStateChanged or in a later stop does not cancel them.
                    Handler(android.os.Looper.getMainLooper()).postDelayed({
                        // Reinforce the stop
                        am.stopBluetoothSco()
                        am.isBluetoothScoOn = false
                    }, (i + 1) * 50L)
                }
            }

            // Step 4: Final force reset after a longer delay (300ms)
            Handler(android.os.Looper.getMainLooper()).postDelayed({
                // At 300 ms, after the last repeat, SCO is checked once more and stopped only if
                // it is still on. Nothing cancels this check, so it also runs if SCO was started
                // again within those 300 ms.
                val finalCheckOn = am.isBluetoothScoOn
                if (finalCheckOn) {
                    Log.w("AudioChannelHandler", "⚠️ Force reset: SCO still on after stop sequence, forcing disconnect")
                    am.stopBluetoothSco()
                    am.isBluetoothScoOn = false
                }
            }, 300)

            Log.d("AudioChannelHandler", "🛑 Aggressive SCO stop sequence initiated (5 stop calls)")

        } catch (e: Exception) {
            // The exception is only logged. Flags that were already cleared before the failure
            // stay cleared.
            Log.e("AudioChannelHandler", "✗ Error stopping Bluetooth SCO", e)
        }
    }

    /**
     * Does nothing when no poll is pending. The poll is only removed from mainHandler.
     */
    fun cancelScoPoll() {
        scoPollRunnable?.let {
            mainHandler.removeCallbacks(it)
            scoPollRunnable = null
        }
    }
}
