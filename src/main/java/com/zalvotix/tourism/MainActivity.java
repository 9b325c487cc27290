/*
 * Hosts the Flutter UI and connects it to native audio, Bluetooth headset, phone-state,
 * screen-state and volume-key features over named MethodChannels. configureFlutterEngine creates
 * the AudioManager, AudioChannelState and BluetoothPlugin, hands seven channels to
 * NativeCallMethodHandler instances, gives the hfp channel to BluetoothPlugin and keeps four
 * channel references for later calls into Dart. onDestroy releases the same pieces, checking each
 * one before use so that anything never created or registered is skipped. Volume keys are caught
 * in onKeyDown and forwarded to Dart instead of changing the system volume.
 */
package com.zalvotix.tourism;

import app.audio.AudioChannelState;
import app.audio.BluetoothPlugin;
import app.audio.MediaReceiver;
import app.audio.NativeCallMethodHandler;
import app.audio.PhoneCallListener;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

public final class MainActivity extends FlutterActivity {

    public final String wifiValidationChannel = "wifi_validation";
    public final String systemPropertiesChannel = "system_properties";
    public final String hfpChannel = "hfp";
    /**
     * Channel names must match the Dart side exactly, because MethodChannel pairs the two ends by
     * this string on the shared messenger.
     */
    public final String audioChannel = "com.putuo.guide/audio";
    public final String bluetoothSettingsChannel = "com.putuo.guide/bluetooth_settings";
    
    // 音频会话管理相关通道
    public final String screenStateChannel = "com.zalvotix.tourism/screen_state";
    public final String phoneStateChannel = "com.zalvotix.tourism/phone_state";
    public final String audioSessionChannel = "com.zalvotix.tourism/audio_session";
    public final String volumeKeyChannel = "com.zalvotix.tourism/volume_key";

    public BluetoothPlugin bluetoothHandler;
    public AudioChannelState audioChannelHandler;
    
    // 音频会话管理组件
    public AudioManager audioManager;
    public MediaReceiver screenReceiver;
    public TelephonyManager telephonyManager;
    public PhoneCallListener phoneStateListener;
    public AudioFocusRequest audioFocusRequest;
    /**
     * onDestroy unregisters phoneStateListener only while this is true, and then clears both the
     * flag and the listener.
     */
    public boolean phoneListening = false;

    // 音频广播接收器
    public final MediaReceiver audioReceiver = new MediaReceiver(this, 1);
    
    // 通道实例
    public MethodChannel phoneStateChannel_;
    public MethodChannel audioSessionChannel_;
    public MethodChannel volumeKeyChannel_;
    public MethodChannel screenStateChannel_;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Every channel below is created on this one DartExecutor, which serves as the binary
        // messenger between native code and Dart.
        DartExecutor messenger = flutterEngine.getDartExecutor();
        // audioManager is set here and later used by onDestroy to abandon audio focus.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioChannelHandler = new AudioChannelState(this, this);
        bluetoothHandler = new BluetoothPlugin(this);

        // Each of the seven channels gets its own NativeCallMethodHandler, built with a different
        // index from 0 to 6.
        new MethodChannel(messenger, wifiValidationChannel).setMethodCallHandler(new NativeCallMethodHandler(this, 0));
        new MethodChannel(messenger, systemPropertiesChannel).setMethodCallHandler(new NativeCallMethodHandler(this, 1));
        new MethodChannel(messenger, audioChannel).setMethodCallHandler(new NativeCallMethodHandler(this, 2));
        new MethodChannel(messenger, bluetoothSettingsChannel).setMethodCallHandler(new NativeCallMethodHandler(this, 3));
        screenStateChannel_ = new MethodChannel(messenger, screenStateChannel);
        screenStateChannel_.setMethodCallHandler(new NativeCallMethodHandler(this, 4));
        audioSessionChannel_ = new MethodChannel(messenger, audioSessionChannel);
        audioSessionChannel_.setMethodCallHandler(new NativeCallMethodHandler(this, 5));
        phoneStateChannel_ = new MethodChannel(messenger, phoneStateChannel);
        phoneStateChannel_.setMethodCallHandler(new NativeCallMethodHandler(this, 6));
        // BluetoothPlugin is passed directly as the handler for hfp, so it must implement
        // MethodChannel.MethodCallHandler.
        new MethodChannel(messenger, hfpChannel).setMethodCallHandler(bluetoothHandler);
        // 音量键通道只向 Dart 发送事件
        volumeKeyChannel_ = new MethodChannel(messenger, volumeKeyChannel);

        // Screen on and off broadcasts are only delivered to receivers registered at runtime, so
        // this receiver is registered here rather than declared in the manifest.
        screenReceiver = new MediaReceiver(this, 0);
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // It is registered on the activity and unregistered in onDestroy; a non-null
        // screenReceiver therefore means it is registered.
        registerReceiver(screenReceiver, screenFilter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // 安全地清理 BluetoothPlugin
        if (bluetoothHandler != null) {
            // The null checks in onDestroy cover a destroy that happens before
            // configureFlutterEngine has assigned these fields.
            bluetoothHandler.resetState();
            BluetoothAdapter adapterObject = bluetoothHandler.getAdapter();
            if (adapterObject != null) {
                // Returns the HEADSET profile proxy held in headsetProfile to the adapter.
                adapterObject.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHandler.headsetProfile);
            }
        }

        // 安全地清理 AudioChannelHandler
        if (audioChannelHandler != null) {
            Log.d("AudioChannelHandler", "Cleaning up AudioChannelHandler");
            audioChannelHandler.stopBluetoothSco();
            // A null token removes every pending callback and message on mainHandler, so nothing
            // queued runs after teardown.
            audioChannelHandler.mainHandler.removeCallbacksAndMessages(null);
            audioChannelHandler.cancelScoPoll();
            audioChannelHandler.aecManager.release();
            
            // 注销广播接收器
            if (audioChannelHandler.receiverRegistered) {
                try {
                    audioChannelHandler.context.unregisterReceiver(audioChannelHandler.scoStateReceiver);
                    // Clearing the flag stops a second unregister, which would throw
                    // IllegalArgumentException for a receiver that is no longer registered.
                    audioChannelHandler.receiverRegistered = false;
                    Log.d("AudioChannelHandler", "SCO state receiver unregistered");
                } catch (Exception e) {
                    Log.e("AudioChannelHandler", "Error unregistering SCO state receiver", e);
                }
            }
            
            // 关闭蓝牙耳机配置代理
            BluetoothAdapter adapterObject = audioChannelHandler.bluetoothAdapter;
            if (adapterObject != null) {
                adapterObject.closeProfileProxy(BluetoothProfile.HEADSET, audioChannelHandler.headset);
            }
            // Cleared after closing, so no later code can reach the released headset proxy.
            audioChannelHandler.headset = null;
        }
        
        // 清理屏幕状态监听器
        if (screenReceiver != null) {
            // No try is needed here because configureFlutterEngine registers the receiver as soon
            // as it is created.
            unregisterReceiver(screenReceiver);
        }
        
        // 清理电话状态监听器
        if (phoneListening) {
            if (telephonyManager != null) {
                // LISTEN_NONE stops all callbacks to this listener from the TelephonyManager.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            phoneListening = false;
            phoneStateListener = null;
        }
        
        // 清理音频广播接收器
        // Only initAudioSession registers it, and dispose may have unregistered it already.
        try {
            unregisterReceiver(audioReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("MainActivity", "Audio receiver was not registered");
        }
        
        // 清理音频焦点
        if (audioFocusRequest != null) {
            // Focus is abandoned only when a request object exists.
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
    }
    
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is logged before it is dispatched, including keys that are passed
        // through.
        Log.d("MainActivity", "onKeyDown: " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                sendVolumeKeyEvent("volumeUp");
                return true; // 消费事件，不传递给系统
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                sendVolumeKeyEvent("volumeDown");
                return true; // 消费事件，不传递给系统
            default:
                // Keys other than volume up and down get the activity's default handling.
                return super.onKeyDown(keyCode, event);
        }
    }
    
    private void sendVolumeKeyEvent(String action) {
        
        // Key presses that arrive before configureFlutterEngine has created the channel are
        // dropped.
        if (volumeKeyChannel_ != null) {
            // It sends no arguments and passes a null result callback, so any reply or error from
            // Dart is ignored.
            volumeKeyChannel_.invokeMethod(action, null, null);
        }
    }
}
