package app.audio;

import android.telephony.PhoneStateListener;

import com.zalvotix.tourism.MainActivity;

import Z1.r_2;

public final class PhoneCallListener extends PhoneStateListener {
    public final MainActivity activity;

    public PhoneCallListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(int state, String incoming) {
        super.onCallStateChanged(state, incoming);
        // The states are TelephonyManager's: 0 idle, 1 ringing, 2 off-hook. Any other state sends
        // nothing, and so does a null callChannel.
        if (state != 0) {
            if (state != 1) {
                if (state == 2) {
                    r_2 c = this.activity.callChannel;
                    if (c != null) {
                        c.a("onCallStarted", null, null);
                        return;
                    }
                    return;
                }
                return;
            }
            r_2 channel = this.activity.callChannel;
            if (channel != null) {
                channel.a("onRinging", null, null);
                return;
            }
            return;
        }
        r_2 channel2 = this.activity.callChannel;
        if (channel2 != null) {
            channel2.a("onCallIdle", null, null);
        }
    }
}
