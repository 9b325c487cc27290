/*
 * Checks the ApiCompat and GraphicsCompat wrappers against the real platform objects under
 * Robolectric. Each wrapper is called, then the built notification, action, remote input, insets
 * or content info is read back to confirm the setting landed. The foreground test reads
 * foregroundServiceType after each start to see how the requested type was masked.
 */
package app.compat

import android.app.Notification
import android.app.RemoteInput
import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import id.flutter.flutter_background_service.BackgroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompatTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun startForegroundMasksTheServiceType() {
        val service = Robolectric.buildService(BackgroundService::class.java).create().get()
        val notification = Notification.Builder(context, "guide").setSmallIcon(android.R.drawable.ic_btn_speak_now).build()
        // Only 0x141 goes through startForegroundWithType; the other values use
        // startForegroundWithTypeMasked, and all five reuse notification id 7 on the same service.
        val started = listOf(0x141, -1, 0x1008, 0x40000001, 0).map { type ->
            if (type == 0x141) ApiCompat.startForegroundWithType(service, 7, notification, type)
            else ApiCompat.startForegroundWithTypeMasked(service, 7, notification, type)
            service.foregroundServiceType
        }
        // Worked values: 0x141 becomes 0x41 and 0x1008 becomes 0x008, while -1, 0x40000001 and 0
        // come back unchanged.
        assertEquals(listOf(0x41, -1, 0x008, 0x40000001, 0), started)
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
    }

    @Test
    fun wrappersActOnThePlatformObjects() {
        assertEquals(context.packageName, ApiCompat.getOpPackageName(context))
        val builder = Notification.Builder(context, "guide")
        // Both settings are applied to the builder, so they show only on the Notification it
        // builds.
        ApiCompat.setAllowSystemGeneratedContextualActions(builder, false)
        ApiCompat.clearBubbleMetadata(builder)
        val notification = builder.build()
        assertFalse(notification.allowSystemGeneratedContextualActions)
        assertNull(notification.bubbleMetadata)

        val icon = android.graphics.drawable.Icon.createWithResource(context, android.R.drawable.ic_btn_speak_now)
        val tap = android.app.PendingIntent.getActivity(context, 0, android.content.Intent(), android.app.PendingIntent.FLAG_IMMUTABLE)
        val action = Notification.Action.Builder(icon, "Reply", tap)
        ApiCompat.setContextual(action, true)
        assertTrue(action.build().isContextual)
        // The input starts as DISABLED so that the reset to AUTO is visible in the built
        // RemoteInput.
        val input = RemoteInput.Builder("answer").setEditChoicesBeforeSending(RemoteInput.EDIT_CHOICES_BEFORE_SENDING_DISABLED)
        ApiCompat.resetEditChoicesBeforeSending(input)
        assertEquals(RemoteInput.EDIT_CHOICES_BEFORE_SENDING_AUTO, input.build().editChoicesBeforeSending)
        // Insets.of takes left, top, right, bottom in that order, so the wrapper must pass them
        // through in the same order.
        assertEquals(android.graphics.Insets.of(1, 2, 3, 4), ApiCompat.insetsOf(1, 2, 3, 4))

        // Each setter changes the same Builder, so one build reflects source, flags, link and
        // extras together.
        val content = GraphicsCompat.newContentInfoBuilder(ClipData.newPlainText("stop", "Puji Temple"), ContentInfo.SOURCE_CLIPBOARD)
        GraphicsCompat.setContentFlags(content, ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
        GraphicsCompat.setContentLinkUri(content, Uri.parse("https://example.org/puji"))
        GraphicsCompat.setContentExtras(content, Bundle().apply { putInt("stop", 3) })
        val info = content.build()
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.source)
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info.flags)
        assertEquals("https://example.org/puji", info.linkUri.toString())
        assertEquals(3, info.extras!!.getInt("stop"))
    }
}
