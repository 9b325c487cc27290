package app.audio

import android.util.Log

/**
 * Ends a connect that is still in progress when it runs: stops the poll and SCO, then answers the
 * pending callback false. The callback is taken and cleared first, so that stopBluetoothSco does
 * not answer it with its own message.
 */
class ScoTimeoutTask(val state: AudioChannelState, val kind: Int) : Runnable {
    override fun run() {
        if (!state.scoConnecting) return
        Log.w("AudioChannelHandler", "✗ SCO connection timed out")
        state.scoPollingCancelled = true
        val callback = state.pendingCallback
        state.pendingCallback = null
        state.stopBluetoothSco()
        callback?.complete(false, "SCO connection timeout")
    }
}
