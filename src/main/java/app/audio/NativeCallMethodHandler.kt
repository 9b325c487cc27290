/*
 * Routes Flutter method-channel calls to one of seven groups of native handling, chosen by the
 * handlerId fixed at construction: Wi-Fi credential checks through a network request, system
 * property reads by reflection, audio effects and Bluetooth SCO setup, Bluetooth settings, screen
 * state, media audio focus, and telephony call state. Most branches reply on the Result before
 * returning, but validateWifi and startBluetoothSco hand the Result to callback objects that reply
 * later. State shared between calls lives on the activity and its audioChannelHandler, so call
 * order matters, for example initAudioSession before requestAudioFocus and initCallStateListener
 * before stopCallStateListener.
 */
package app.audio

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import com.zalvotix.tourism.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Dispatches method channel calls to one of several native handlers, selected by [handlerId].
 */
class NativeCallMethodHandler(val activity: MainActivity, val handlerId: Int) : MethodChannel.MethodCallHandler {

    /**
     * The channel's handlerId never changes, so every call on this instance reaches the same
     * handler. Any handlerId outside 0..5, negatives included, falls through to the phone-state
     * handler, so a new handler needs its own number added before the else branch.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (handlerId) {
            0 -> handleWifiValidationCall(call, result)
            1 -> handleSystemPropertiesCall(call, result)
            2 -> handleAudioChannelCall(call, result)
            3 -> handleBluetoothChannelCall(call, result)
            4 -> handleScreenStatusCall(call, result)
            5 -> handleAudioFocusCall(call, result)
            else -> handlePhoneStateCall(call, result)
        }
    }

    /**
     * Missing ssid or password is the only case answered with result.error. Every later failure is
     * returned as a success map with ok=false and a reason string, so callers must check the map
     * as well as the error path.
     */
    private fun handleWifiValidationCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "validateWifi" -> {
                val ssid = call.argument<String>("ssid")
                val password = call.argument<String>("password")
                val isHidden = call.argument<Boolean>("hidden") ?: false
                // When absent, the timeout defaults to 15000 ms. It is passed unchanged to
                // requestNetwork, which tells the callback the network is unavailable if none
                // matches within that time.
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 15000

                // Only null is rejected here; an empty ssid or password still passes this check
                // and is left to the builder to accept or throw.
                if (ssid == null || password == null) {
                    result.error("INVALID_ARGS", "Missing required arguments", null)
                    return
                }

                // WifiNetworkSpecifier requires Android 10
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Below Android 10 the reply keeps the same ok/reason map shape used by the
                    // other failures, and no request is made.
                    result.success(mapOf("ok" to false, "reason" to "android_version_unsupported"))
                    return
                }

                val permissions = listOf(
                    "android.permission.ACCESS_WIFI_STATE",
                    "android.permission.CHANGE_WIFI_STATE",
                    "android.permission.ACCESS_NETWORK_STATE",
                    "android.permission.CHANGE_NETWORK_STATE"
                )
                // all() requires every one of the four permissions. With any single one missing,
                // the reply carries reason permission_denied and no network request is filed.
                if (!permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                    result.success(
                        mapOf(
                            "ok" to false,
                            "reason" to "permission_denied",
                            "message" to "Missing required network permissions"
                        )
                    )
                    return
                }

                try {
                    // Only a WPA2 passphrase is set, so the specifier matches a WPA2 network with
                    // exactly this SSID and passphrase.
                    val specifierBuilder = WifiNetworkSpecifier.Builder()
                        .setSsid(ssid)
                        .setWpa2Passphrase(password)
                    if (isHidden) {
                        // Only called when hidden is true; otherwise the builder's default for
                        // hidden SSIDs stays in effect.
                        specifierBuilder.setIsHiddenSsid(true)
                    }
                    val specifier = specifierBuilder.build()
                    val request = NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .setNetworkSpecifier(specifier)
                        .build()
                    val connectivityManager =
                        activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // Passing this handler makes the system deliver the callback's methods on the
                    // main looper.
                    val mainHandler = Handler(Looper.getMainLooper())
                    // result is handed to NetworkAvailabilityCallback. Once the request is filed, this
                    // branch sends no reply of its own.
                    connectivityManager.requestNetwork(
                        request,
                        NetworkAvailabilityCallback(result, connectivityManager),
                        mainHandler,
                        timeoutMs
                    )
                } catch (e: Exception) {
                    // Catches any exception from building the specifier or filing the request,
                    // such as the builder rejecting a malformed SSID or passphrase, and reports it
                    // as reason android_error with the exception message.
                    result.success(mapOf("ok" to false, "reason" to "android_error", "message" to e.message))
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Reads an Android system property by reflection on android.os.SystemProperties.get(String,
     * String), passing an empty string as the default value.
     */
    private fun handleSystemPropertiesCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getProperty" -> {
                val key = call.argument<String>("key")
                if (key != null) {
                    val value = try {
                        val systemPropertiesClass = Class.forName("android.os.SystemProperties")
                        val getMethod = systemPropertiesClass.getDeclaredMethod("get", String::class.java, String::class.java)
                        // get is static, so the receiver passed to invoke is ignored. A property
                        // that is not set returns the default passed here.
                        getMethod.invoke(systemPropertiesClass, key, "") as String
                    } catch (e: Exception) {
                        // Reflection failures, such as a missing class or method or denied access,
                        // are printed and replaced by the same empty default, so the reply then
                        // matches the reply for an unset property.
                        e.printStackTrace()
                        ""
                    }
                    result.success(value)
                } else {
                    // A missing key is the only case answered with a channel error.
                    result.error("INVALID_ARGS", "Missing property key", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun handleAudioChannelCall(call: MethodCall, result: MethodChannel.Result) {
        // Every call on this channel needs activity.audioChannelHandler. While it is null, the
        // call is answered with an error before any branch runs.
        val handler = activity.audioChannelHandler ?: run {
            result.error("NOT_INITIALIZED", "Audio channel handler not initialized", null)
            return
        }
        
        // Both managers are read once from the handler, and every branch below uses these local
        // references.
        val audioManager = handler.audioManager
        val aecManager = handler.aecManager

        when (call.method) {
            "updateNotification" -> {
                // A missing status or duration falls back to a fixed default status text and
                // 00:00.
                val status = call.argument<String>("status") ?: "语音对话中..."
                val duration = call.argument<String>("duration") ?: "00:00"
                val notification = handler.buildNotification(status, duration)
                val notificationManager =
                    handler.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Notification id 1001 is fixed, so each call replaces the notification already
                // posted under that id instead of adding another.
                notificationManager.notify(1001, notification)
                result.success(true)
            }
            "isBluetoothScoAvailable" -> {
                // This reports whether the platform supports SCO audio outside a phone call. It
                // does not tell whether a headset is connected; startBluetoothSco checks that
                // separately.
                val available = audioManager.isBluetoothScoAvailableOffCall
                Log.d("AudioChannelHandler", "isBluetoothScoAvailableOffCall: $available")
                result.success(available)
            }
            "stopBluetoothSco" -> {
                // The reply is true whatever the handler's stop does.
                handler.stopBluetoothSco()
                result.success(true)
            }
            "enableAEC" -> {
                val audioSessionId = call.argument<Int>("audioSessionId")
                // Noise suppression and gain control default to on. Echo cancellation has no
                // switch and is attempted whenever the platform reports it available.
                val enableNS = call.argument<Boolean>("enableNS") ?: true
                val enableAGC = call.argument<Boolean>("enableAGC") ?: true
                
                // This check comes before aecManager.release(), so a call without a session id
                // leaves the current effects untouched.
                if (audioSessionId == null) {
                    result.error("INVALID_ARGS", "Missing audioSessionId", null)
                    return
                }
                
                Log.d("AudioChannelHandler", "Enabling AEC for audio session: $audioSessionId")
                Log.d("AECManager", "=== Enabling Audio Effects ===")
                Log.d("AECManager", "Audio session ID: $audioSessionId")
                val effectsInfo = LinkedHashMap<String, Any>()

                // Release any effects bound to a previous session first
                aecManager.release()
                // The session id is stored before any effect is created, so getAECStatus reports
                // it even when every effect fails.
                aecManager.currentSessionId = audioSessionId

                // Each effect writes its outcome into effectsInfo. For AEC, the map also gets
                // aec_available=false when the effect is unsupported and aec_error when creation
                // throws.
                if (AcousticEchoCanceler.isAvailable()) {
                    try {
                        val echoCanceler = AcousticEchoCanceler.create(audioSessionId)
                        // Assigned before the null check, so the manager field holds null when
                        // create fails.
                        aecManager.acousticEchoCanceler = echoCanceler
                        if (echoCanceler != null) {
                            echoCanceler.setEnabled(true)
                            // enabled is read back after setEnabled because the effect can refuse.
                            // The reported value is what the effect says, not what was asked for.
                            val enabled = echoCanceler.enabled
                            effectsInfo["aec_enabled"] = enabled
                            if (enabled) {
                                Log.d("AECManager", "✓ Acoustic Echo Canceler enabled")
                                Log.d("AECManager", "  - Descriptor: ${echoCanceler.descriptor?.name}")
                                Log.d("AECManager", "  - UUID: ${echoCanceler.descriptor?.uuid}")
                                Log.d("AECManager", "  - Implementor: ${echoCanceler.descriptor?.implementor}")
                            } else {
                                Log.w("AECManager", "✗ Failed to enable Acoustic Echo Canceler")
                            }
                        } else {
                            effectsInfo["aec_enabled"] = false
                            Log.w("AECManager", "✗ Failed to create Acoustic Echo Canceler")
                        }
                    } catch (e: Exception) {
                        effectsInfo["aec_enabled"] = false
                        effectsInfo["aec_error"] = e.message ?: "Unknown error"
                        Log.e("AECManager", "✗ Error enabling AEC", e)
                    }
                } else {
                    effectsInfo["aec_enabled"] = false
                    effectsInfo["aec_available"] = false
                    Log.w("AECManager", "⚠ Acoustic Echo Canceler not available on this device")
                }

                // If enableNS is false or NS is unavailable, no ns_enabled key is written, and the
                // same happens when create returns null. The summary log below still prints false
                // for it through the ?: fallback.
                if (enableNS && NoiseSuppressor.isAvailable()) {
                    try {
                        val noiseSuppressor = NoiseSuppressor.create(audioSessionId)
                        aecManager.noiseSuppressor = noiseSuppressor
                        if (noiseSuppressor != null) {
                            noiseSuppressor.setEnabled(true)
                            val enabled = noiseSuppressor.enabled
                            effectsInfo["ns_enabled"] = enabled
                            if (enabled) {
                                Log.d("AECManager", "✓ Noise Suppressor enabled")
                            } else {
                                Log.w("AECManager", "✗ Failed to enable Noise Suppressor")
                            }
                        }
                    } catch (e: Exception) {
                        effectsInfo["ns_enabled"] = false
                        Log.e("AECManager", "✗ Error enabling NS", e)
                    }
                }

                // Same pattern as NS: agc_enabled appears only when AGC was attempted and create
                // either returned an effect or threw.
                if (enableAGC && AutomaticGainControl.isAvailable()) {
                    try {
                        val gainControl = AutomaticGainControl.create(audioSessionId)
                        aecManager.automaticGainControl = gainControl
                        if (gainControl != null) {
                            gainControl.setEnabled(true)
                            val enabled = gainControl.enabled
                            effectsInfo["agc_enabled"] = enabled
                            if (enabled) {
                                Log.d("AECManager", "✓ Automatic Gain Control enabled")
                            } else {
                                Log.w("AECManager", "✗ Failed to enable Automatic Gain Control")
                            }
                        }
                    } catch (e: Exception) {
                        effectsInfo["agc_enabled"] = false
                        Log.e("AECManager", "✗ Error enabling AGC", e)
                    }
                }

                Log.d("AECManager", "=== Audio Effects Summary ===")
                Log.d("AECManager", "AEC: ${effectsInfo["aec_enabled"] ?: false}")
                Log.d("AECManager", "NS: ${effectsInfo["ns_enabled"] ?: false}")
                Log.d("AECManager", "AGC: ${effectsInfo["agc_enabled"] ?: false}")
                // Example: on a device with AEC and NS but no AGC, with the default flags and both
                // effects accepting, the reply is {aec_enabled: true, ns_enabled: true}.
                // LinkedHashMap keeps that insertion order in the map sent back.
                result.success(effectsInfo)
            }
            "disableAEC" -> {
                Log.d("AudioChannelHandler", "Disabling AEC")
                aecManager.release()
                result.success(true)
            }
            "getAECStatus" -> {
                // Reads the live enabled state of whatever effects the manager holds now. A
                // missing effect reads false and an unset session id reads -1.
                val status = mapOf(
                    "aec_enabled" to (aecManager.acousticEchoCanceler?.enabled ?: false),
                    "ns_enabled" to (aecManager.noiseSuppressor?.enabled ?: false),
                    "agc_enabled" to (aecManager.automaticGainControl?.enabled ?: false),
                    "audio_session_id" to (aecManager.currentSessionId ?: -1)
                )
                result.success(status)
            }
            "getAECCapabilities" -> {
                // These are static platform checks and do not depend on any earlier enableAEC
                // call.
                val capabilities = mapOf(
                    "aec_available" to AcousticEchoCanceler.isAvailable(),
                    "ns_available" to NoiseSuppressor.isAvailable(),
                    "agc_available" to AutomaticGainControl.isAvailable()
                )
                Log.d("AudioChannelHandler", "AEC capabilities: $capabilities")
                result.success(capabilities)
            }
            "buildForegroundNotification" -> {
                handler.buildNotification("语音对话中...", "00:00")
                result.success(true)
            }
            "startBluetoothSco" -> {
                // The Result is wrapped once here. Each early exit completes it through
                // scoCallback; on the normal path it is parked in handler.pendingCallback and
                // completed later.
                val scoCallback = ScoResultCallback(0, result)
                Log.d("AudioChannelHandler", "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501")
                Log.d("AudioChannelHandler", "=== Starting Bluetooth SCO with enhanced background support ===")
                Log.d("AudioChannelHandler", "Android version: ${Build.VERSION.SDK_INT}")
                Log.d("AudioChannelHandler", "Device: ${Build.MANUFACTURER} ${Build.MODEL}")
                
                // Check if SCO is already connected
                if (handler.scoConnected) {
                    Log.d("AudioChannelHandler", "✓ SCO already connected")
                    // An SCO link that is already up is answered true without changing the audio
                    // mode or focus.
                    scoCallback.complete(true, "SCO already connected")
                    return
                }
                
                // Check if SCO connection is in progress
                if (handler.scoConnecting) {
                    // A request made while one is pending is answered false at once.
                    // pendingCallback is only assigned further down, so the earlier request
                    // keeps its stored callback.
                    Log.w("AudioChannelHandler", "⚠ SCO connection already in progress")
                    scoCallback.complete(false, "SCO connection already in progress")
                    return
                }
                
                try {
                    // Check Bluetooth adapter
                    val bluetoothAdapter = handler.bluetoothAdapter
                    // No adapter and a disabled adapter get the same reply and message.
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                        Log.w("AudioChannelHandler", "✗ Bluetooth adapter not available or disabled")
                        scoCallback.complete(false, "Bluetooth is not enabled")
                        return
                    }
                    Log.d("AudioChannelHandler", "✓ Bluetooth adapter is enabled")
                    
                    // Check if Bluetooth SCO is available
                    if (!audioManager.isBluetoothScoAvailableOffCall) {
                        Log.w("AudioChannelHandler", "✗ Bluetooth SCO not available off call")
                        scoCallback.complete(false, "Bluetooth SCO not available")
                        return
                    }
                    Log.d("AudioChannelHandler", "✓ Bluetooth SCO is available")
                    
                    // Check if Bluetooth device is connected
                    if (!handler.isBluetoothAudioConnected()) {
                        Log.w("AudioChannelHandler", "✗ No Bluetooth audio device connected")
                        scoCallback.complete(false, "No Bluetooth audio device connected")
                        return
                    }
                    Log.d("AudioChannelHandler", "✓ Bluetooth audio device is connected")
                    
                    // Check if SCO is already ON and force cleanup
                    Log.d("AudioChannelHandler", "Current audio mode: ${audioManager.mode}")
                    // The system's SCO flag is checked on its own here; handler.scoConnected and
                    // scoConnecting were both false to reach this point, yet the audio manager may
                    // still report SCO on.
                    var scoAlreadyOn = audioManager.isBluetoothScoOn
                    if (scoAlreadyOn) {
                        Log.w("AudioChannelHandler", "⚠⚠⚠ CRITICAL: SCO already on! Forcing aggressive cleanup...")
                        
                        // Log current state before cleanup
                        Log.d("AudioChannelHandler", "Current SCO state before stop:")
                        Log.d("AudioChannelHandler", "  - isBluetoothScoOn: $scoAlreadyOn")
                        Log.d("AudioChannelHandler", "  - Audio mode: ${audioManager.mode}")
                        Log.d("AudioChannelHandler", "  - isScoConnected: ${handler.scoConnected}")
                        Log.d("AudioChannelHandler", "  - isScoConnecting: ${handler.scoConnecting}")
                        
                        Log.d("AudioChannelHandler", "Forcing aggressive SCO cleanup (no blocking)...")
                        
                        // Try multiple cleanup strategies without blocking the thread
                        
                        // Strategy 1: Set mode to normal first
                        audioManager.mode = AudioManager.MODE_NORMAL
                        // Focus is abandoned for a null listener, which matches the null listener
                        // used by the requestAudioFocus call below.
                        audioManager.abandonAudioFocus(null)
                        
                        // Strategy 2: Aggressive stop attempts (synchronous, no blocking)
                        var cleanupAttempts = 0
                        // The loop issues exactly five stop calls back to back, with no delay
                        // between them and no check of the result.
                        while (cleanupAttempts < 5) {
                            audioManager.stopBluetoothSco()
                            audioManager.isBluetoothScoOn = false
                            cleanupAttempts++
                        }
                        
                        Log.d("AudioChannelHandler", "Aggressive cleanup completed (5 stop calls), proceeding to start")
                        // Both flags are reset so the start sequence below begins from the idle
                        // state.
                        handler.scoConnected = false
                        handler.scoConnecting = false
                    }
                    
                    // Set audio mode to communication
                    Log.d("AudioChannelHandler", "Setting audio mode to MODE_IN_COMMUNICATION")
                    // The communication mode is set before focus is requested and before SCO is
                    // started.
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    
                    // Request audio focus on the voice call stream
                    Log.d("AudioChannelHandler", "Requesting audio focus with background-friendly settings")
                    // This uses the stream-based request with a null listener, so it delivers no
                    // focus-change callbacks. It is separate from activity.audioFocusRequest,
                    // which the handlerId 5 branches use.
                    val audioFocusResult = audioManager.requestAudioFocus(
                        null,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN
                    )
                    Log.d("AudioChannelHandler", "Audio focus result: $audioFocusResult")
                    
                    // A denied request is only logged; SCO start continues either way.
                    if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        Log.w("AudioChannelHandler", "⚠ Failed to gain audio focus, but continuing...")
                    }
                    
                    // Enable Bluetooth SCO
                    Log.d("AudioChannelHandler", "Enabling Bluetooth SCO")
                    audioManager.isBluetoothScoOn = true
                    
                    // Start SCO connection
                    Log.d("AudioChannelHandler", "Starting Bluetooth SCO connection")
                    // startBluetoothSco returns before the link is up, which is why the reply is
                    // deferred through pendingCallback instead of being sent here.
                    audioManager.startBluetoothSco()
                    
                    // While scoConnecting stays true, any further startBluetoothSco call is
                    // answered false at the in-progress check above, until other code clears the
                    // flag.
                    handler.scoConnecting = true
                    handler.pendingCallback = scoCallback // Answered once the SCO state is known
                    
                    // FALLBACK MECHANISM: Start polling for SCO state changes
                    Log.d("AudioChannelHandler", "📊 Starting SCO state polling (fallback mechanism)")
                    
                    // Reset the poll flag before starting a new poll cycle
                    handler.scoPollingCancelled = false
                    
                    // The runnable is given the handler itself, and the same instance is stored on
                    // the handler next to the scoPollingCancelled flag that was just reset.
                    val pollRunnable = ScoPollRunnable(handler)
                    
                    handler.scoPollRunnable = pollRunnable
                    // The first poll runs 200 ms after the start request and the timeout task is
                    // posted for 7000 ms, so polling has about 6800 ms before the timeout task
                    // runs.
                    handler.mainHandler.postDelayed(pollRunnable, 200) // First poll after 200ms
                    
                    // Set a timeout to check if SCO connected
                    handler.mainHandler.postDelayed(ScoTimeoutTask(handler, 1), 7000)
                    
                    Log.d("AudioChannelHandler", "SCO connection initiated, waiting for state change...")
                    Log.d("AudioChannelHandler", "  - Timeout: 7000ms")
                    Log.d("AudioChannelHandler", "  - Polling enabled: true")
                    
                } catch (e: Exception) {
                    // On any exception after the checks, scoConnecting is reset, SCO is stopped
                    // through the handler, and the call is answered false with the exception
                    // message.
                    Log.e("AudioChannelHandler", "✗ Error starting Bluetooth SCO", e)
                    handler.scoConnecting = false
                    handler.stopBluetoothSco()
                    scoCallback.complete(false, "Error: ${e.message}")
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun handleBluetoothChannelCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getBluetoothStatus" -> {
                // The reply is true without reading any Bluetooth state.
                result.success(true)
            }
            "openBluetoothSettings" -> {
                // Starts as false, so the reply is true only if startActivity returned without
                // throwing. It stays false, for example, when no activity handles the settings
                // action.
                var settingsOpened = false
                try {
                    val intent = android.content.Intent("android.settings.BLUETOOTH_SETTINGS")
                    // NEW_TASK makes the settings screen start in its own task.
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                    settingsOpened = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                result.success(settingsOpened)
            }
            else -> result.notImplemented()
        }
    }
    
    private fun handleScreenStatusCall(call: MethodCall, result: MethodChannel.Result) {

        when (call.method) {
            "getCurrentScreenStatus" -> {
                val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                // isInteractive is true while the device is awake for user interaction, and that
                // value is what is reported as the screen being on.
                val isScreenOn = powerManager.isInteractive
                result.success(isScreenOn)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Media audio focus goes through one AudioFocusRequest stored on the activity.
     * initAudioSession must run first, because requestAudioFocus, abandonAudioFocus and dispose
     * dereference activity.audioFocusRequest with !!, which throws while it is null.
     */
    private fun handleAudioFocusCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initAudioSession" -> {
                val filter = IntentFilter()
                filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                // Registers activity.audioReceiver for becoming-noisy broadcasts, such as a wired
                // headset being unplugged. dispose unregisters the same receiver, so the two calls
                // pair.
                activity.registerReceiver(activity.audioReceiver, filter)

                // 注册音频焦点变化监听器
                val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                // This only builds the request; focus is not asked for until requestAudioFocus.
                // Because delayed gain is accepted, the system may answer
                // AUDIOFOCUS_REQUEST_DELAYED.
                activity.audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(AudioFocusListener(0, activity))
                    .build()
                result.success(true)
            }
            "activateSession" -> {
                // activate and deactivate do no native work: activate replies true and deactivate
                // replies null.
                result.success(true)
            }
            "deactivateSession" -> {
                result.success(null)
            }
            "requestAudioFocus" -> {
                val focusResult = activity.audioManager.requestAudioFocus(activity.audioFocusRequest!!)
                // Only GRANTED maps to true; both FAILED and a DELAYED grant map to false.
                val granted = focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                result.success(granted)
            }
            "abandonAudioFocus" -> {
                activity.audioManager.abandonAudioFocusRequest(activity.audioFocusRequest!!)
                result.success(null)
            }
            "dispose" -> {
                // 注销广播接收器
                activity.unregisterReceiver(activity.audioReceiver)
                // The receiver is unregistered before focus is abandoned, and both steps use the
                // objects that initAudioSession set up.
                activity.audioManager.abandonAudioFocusRequest(activity.audioFocusRequest!!)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun handlePhoneStateCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initCallStateListener" -> {
                try {
                    // phoneListening prevents a second listen() registration. A repeated init
                    // succeeds with a message rather than an error.
                    if (activity.phoneListening) {
                        result.success("Phone state listener already active")
                        return
                    }

                    val telephonyManager =
                        activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // The manager is kept on the activity so getCurrentCallState and
                    // stopCallStateListener reuse it.
                    activity.telephonyManager = telephonyManager

                    // Create the phone state listener
                    val listener = PhoneCallListener(activity)
                    // The listener is stored so stopCallStateListener can pass this same instance
                    // with LISTEN_NONE.
                    activity.phoneStateListener = listener

                    // Start listening to call state changes
                    activity.telephonyManager?.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                    // Set only after listen() returns, so a SecurityException from listen leaves
                    // phoneListening false and a later init can try again.
                    activity.phoneListening = true

                    result.success("Phone state listener initialized successfully")
                } catch (e: SecurityException) {
                    result.error(
                        "PERMISSION_DENIED",
                        "READ_PHONE_STATE permission required",
                        null
                    )
                } catch (e: Exception) {
                    result.error(
                        "INIT_FAILED",
                        "Failed to initialize phone state listener: ${e.message}",
                        null
                    )
                }
            }
            "getCurrentCallState" -> {
                try {
                    // Before initCallStateListener has run, telephonyManager is null, so this
                    // reports idle instead of an error.
                    val callState = activity.telephonyManager?.callState ?: TelephonyManager.CALL_STATE_IDLE
                    val stateStr = when (callState) {
                        TelephonyManager.CALL_STATE_IDLE -> "idle"
                        TelephonyManager.CALL_STATE_RINGING -> "ringing"
                        TelephonyManager.CALL_STATE_OFFHOOK -> "offhook"
                        else -> "unknown"
                    }
                    // Any state other than the three listed is reported as unknown.
                    result.success(stateStr)
                } catch (e: SecurityException) {
                    result.error(
                        "PERMISSION_DENIED",
                        "READ_PHONE_STATE permission required",
                        null
                    )
                } catch (e: Exception) {
                    result.error(
                        "GET_STATE_FAILED",
                        "Failed to get current call state: ${e.message}",
                        null
                    )
                }
            }
            "stopCallStateListener" -> {
                try {
                    // Stopping while not listening succeeds with a message, so repeated stop calls
                    // do not produce errors.
                    if (!activity.phoneListening) {
                        result.success("Phone state listener not active")
                        return
                    }

                    // Stop listening to call state changes
                    activity.telephonyManager?.listen(activity.phoneStateListener, PhoneStateListener.LISTEN_NONE)
                    activity.phoneListening = false
                    // Only the listener reference is dropped; telephonyManager is kept, and the
                    // next init creates a fresh listener.
                    activity.phoneStateListener = null

                    result.success("Phone state listener stopped successfully")
                } catch (e: Exception) {
                    result.error(
                        "STOP_FAILED",
                        "Failed to stop phone state listener: ${e.message}",
                        null
                    )
                }
            }
            else -> result.notImplemented()
        }
    }
}
