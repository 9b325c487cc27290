package app.audio

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor

/**
 * Holds the audio effects enabled on one audio session, and that session's id.
 */
class EchoCancellationManager {
    var acousticEchoCanceler: AcousticEchoCanceler? = null
    var noiseSuppressor: NoiseSuppressor? = null
    var automaticGainControl: AutomaticGainControl? = null
    var currentSessionId: Int? = null

    /**
     * Releases every effect held and forgets them and the session id.
     */
    fun release() {
        acousticEchoCanceler?.release()
        noiseSuppressor?.release()
        automaticGainControl?.release()
        acousticEchoCanceler = null
        noiseSuppressor = null
        automaticGainControl = null
        currentSessionId = null
    }
}
