package app.compat;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.graphics.Insets;

import id.flutter.flutter_background_service.BackgroundService;

/**
 * Static wrappers around platform calls from newer API levels.
 */
public abstract class ApiCompat {
    /**
     * Each wrapper calls a newer-API member directly, so callers must check the SDK level first.
     */
    public static String getOpPackageName(Context context) {
        return context.getOpPackageName();
    }

    public static void setAllowSystemGeneratedContextualActions(Notification.Builder builder, boolean allow) {
        builder.setAllowSystemGeneratedContextualActions(allow);
    }

    public static void clearBubbleMetadata(final Notification.Builder builder) {
        // Passing null removes any bubble metadata set earlier.
        builder.setBubbleMetadata(null);
    }

    public static void setContextual(Notification.Action.Builder builder, boolean contextual) {
        builder.setContextual(contextual);
    }

    public static void resetEditChoicesBeforeSending(RemoteInput.Builder builder) {
        // 0 selects the platform's automatic edit-choices behavior.
        builder.setEditChoicesBeforeSending(0);
    }

    public static Insets insetsOf(int left, int top, int right, int bottom) {
        return Insets.of(left, top, right, bottom);
    }

    // Types 0 and -1 are passed through unchanged; any other type is masked.
    public static void startForegroundWithType(BackgroundService svc, int id, Notification n, int type) {
        if (type == 0 || type == -1) {
            svc.startForeground(id, n, type);
        } else {
            // Only the low eight bits survive; e.g. 0x141 becomes 0x41.
            svc.startForeground(id, n, type & 0xff);
        }
    }

    public static void startForegroundWithTypeMasked(BackgroundService svc, int id, Notification n, int type) {
        if (type == 0 || type == -1) {
            svc.startForeground(id, n, type);
        } else {
            // Keeps the low twelve bits and bit 30; e.g. 0x1008 becomes 0x008.
            svc.startForeground(id, n, type & 0x40000fff);
        }
    }
}
