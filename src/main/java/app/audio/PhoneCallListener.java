package app.audio;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalvotix.tourism.MainActivity;

import io.flutter.plugin.common.MethodChannel;

public final class PhoneCallListener extends PhoneStateListener {
    public final MainActivity activity;

    public PhoneCallListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(int state, String incoming) {
        super.onCallStateChanged(state, incoming);
        // The states are TelephonyManager's: 0 idle, 1 ringing, 2 off-hook. Any other state sends
        // nothing, and so does a null phoneStateChannel_.
        if (state != TelephonyManager.CALL_STATE_IDLE) {
            if (state != TelephonyManager.CALL_STATE_RINGING) {
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    MethodChannel c = this.activity.phoneStateChannel_;
                    if (c != null) {
                        c.invokeMethod("onCallStarted", null, null);
                        return;
                    }
                    return;
                }
                return;
            }
            MethodChannel channel = this.activity.phoneStateChannel_;
            if (channel != null) {
                channel.invokeMethod("onRinging", null, null);
                return;
            }
            return;
        }
        MethodChannel channel2 = this.activity.phoneStateChannel_;
        if (channel2 != null) {
            channel2.invokeMethod("onCallIdle", null, null);
        }
    }
}
