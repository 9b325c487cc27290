package app.audio

import io.flutter.plugin.common.MethodChannel

/**
 * Answers one startBluetoothSco call with a map of its success flag and message.
 */
class ScoResultCallback(val kind: Int, val result: MethodChannel.Result) {
    fun complete(success: Boolean, message: String) {
        result.success(mapOf("success" to success, "message" to message))
    }
}
