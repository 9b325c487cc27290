package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.util.Log

/**
 * The receiver AudioChannelState registers: SCO state broadcasts go to onScoStateChanged, the
 * other registered actions are only logged.
 */
class AudioActionReceiver(val kind: Int, val state: AudioChannelState) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED ->
                state.onScoStateChanged(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1))
            else -> Log.d("AudioChannelHandler", "Broadcast received: ${intent.action}")
        }
    }
}
