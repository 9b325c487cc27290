package app.audio

import io.flutter.plugin.common.MethodChannel

/**
 * Answers one startBluetoothSco call with a map of its success flag and message. Only the first
 * answer is sent, so a late state change cannot reply twice.
 */
class ScoResultCallback(val kind: Int, val result: MethodChannel.Result) {
    private var answered = false

    fun complete(success: Boolean, message: String) {
        if (answered) return
        answered = true
        result.success(mapOf("success" to success, "message" to message))
    }
}
