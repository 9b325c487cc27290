package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvotix.tourism.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * kind 0 handles the screen on and off actions; any other kind handles only the becoming-noisy
 * action.
 */
public final class MediaReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public final int kind;

    public MediaReceiver(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (kind == 0) {
            String action = intent != null ? intent.getAction() : null;
            if (action == null) {
                return;
            }
            if (action.equals("android.intent.action.SCREEN_OFF")) {
                MethodChannel c = this.activity.screenStateChannel_;
                if (c != null) {
                    c.invokeMethod("onScreenOff", "", null);
                }
            }
            if (action.equals("android.intent.action.SCREEN_ON")) {
                MethodChannel c2 = this.activity.screenStateChannel_;
                if (c2 != null) {
                    c2.invokeMethod("onScreenOn", "", null);
                }
            }
        } else if ("android.media.AUDIO_BECOMING_NOISY".equals(intent != null ? intent.getAction() : null)) {
            new MethodChannel(this.activity.getFlutterEngine().getDartExecutor(), this.activity.audioSessionChannel).invokeMethod("onBecomingNoisy", null, null);
        }
    }
}
