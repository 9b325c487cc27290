// Stand-in for another plugin's call processor (not served): processCall hands the call to the
// plugin, and callers hold lock while it runs.
package plugins;

import io.flutter.plugin.common.MethodCall;

public abstract class MethodChannelPlugin {
    public static final Object lock = new Object();

    public static void processCall(MethodChannelPlugin plugin, MethodCall call) {
        plugin.onCall(call);
    }

    protected abstract void onCall(MethodCall call);
}
