package app.audio

import android.media.AudioManager

/**
 * Fallback for a missed SCO state broadcast: while a connect is in progress and the poll is not
 * cancelled, it checks the AudioManager every 200 ms and reports CONNECTED once SCO is on.
 */
class ScoPollRunnable(val state: AudioChannelState) : Runnable {
    override fun run() {
        if (!state.scoConnecting || state.scoPollingCancelled) return
        if (state.audioManager.isBluetoothScoOn) {
            state.onScoStateChanged(AudioManager.SCO_AUDIO_STATE_CONNECTED)
        } else {
            state.mainHandler.postDelayed(this, 200)
        }
    }
}
