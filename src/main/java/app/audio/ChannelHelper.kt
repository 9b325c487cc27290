/*
 * Builds the low-importance voice recording channel step by step: createVoiceRecordingChannel
 * makes it, and the other methods give it a description and switch off vibration and lights.
 * Nothing here registers it with NotificationManager.
 */
package app.audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log

/**
 * Builds the notification channel of the voice recording notification, "voice_recording_channel".
 */
object ChannelHelper {
    /**
     * Only writes a log line; it neither builds nor registers a channel.
     */
    fun prepareVoiceRecordingChannel() {
        Log.d("AudioChannelHandler", "Preparing voice recording notification channel")
    }

    // Low importance: the notification shows without sound.
    fun createVoiceRecordingChannel(): NotificationChannel =
        NotificationChannel("voice_recording_channel", "Voice Recording", NotificationManager.IMPORTANCE_LOW)

    fun setServiceDescription(channel: NotificationChannel) {
        channel.description = "Shown while a voice conversation is recording"
    }

    fun disableVibration(channel: NotificationChannel) {
        channel.enableVibration(false)
    }

    fun disableLights(channel: NotificationChannel) {
        channel.enableLights(false)
    }
}
