package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvotix.tourism.MainActivity;

import B.f_2;
import Q1.c_2;
import Z1.r_2;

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
            // The hash cases only narrow the match; each equals check decides, since distinct
            // strings can share a hash.
            switch (action.hashCode()) {
                case -2128145023:
                if (action.equals("android.intent.action.SCREEN_OFF")) {
                    r_2 c = this.activity.screenChannel;
                    if (c != null) {
                        c.a("onScreenOff", "", null);
                    }
                }
                // SCREEN_OFF falls through into this case, but this equals check keeps it from
                // also sending onScreenOn.
                case -1454123155:
                if (action.equals("android.intent.action.SCREEN_ON")) {
                    r_2 c2 = this.activity.screenChannel;
                    if (c2 != null) {
                        c2.a("onScreenOn", "", null);
                    }
                }
            }
        } else if ("android.media.AUDIO_BECOMING_NOISY".equals(intent != null ? intent.getAction() : null)) {
            c_2 c3 = this.activity.f.b;
            new r_2((f_2) c3.c.j, this.activity.channelName).a("onBecomingNoisy", null, null);
        }
    }
}
