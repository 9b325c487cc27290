/*
 * Checks the wifi_validation channel's validateWifi and the system_properties channel's
 * getProperty. validateWifi answers only once a ConnectivityManager network callback reports the
 * network available or unavailable, and it unregisters that callback either way. The tests fire
 * the callback by hand from the shadow's list of registered callbacks.
 */
package com.zalvotix.tourism

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.ACCESS_WIFI_STATE
import android.Manifest.permission.CHANGE_NETWORK_STATE
import android.Manifest.permission.CHANGE_WIFI_STATE
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

class WifiAndPropertiesTest : AppTest() {
    private val wifiArgs = mapOf("ssid" to "Putuo-Guest", "password" to "welcome123")
    /**
     * Read from the shadow on each use, so it shows the callbacks registered at that moment.
     */
    private val networkCallbacks get() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks

    @Test
    fun validateWifiRepliesOkWhenTheNetworkBecomesAvailable() {
        // All four Wi-Fi and network permissions are granted; the refusal test drops
        // CHANGE_NETWORK_STATE.
        launch(ACCESS_WIFI_STATE, CHANGE_WIFI_STATE, ACCESS_NETWORK_STATE, CHANGE_NETWORK_STATE)
        val reply = call("wifi_validation", "validateWifi", wifiArgs + ("hidden" to true))
        assertTrue(reply.answers.isEmpty())

        // Each request registers exactly one callback, and firing its onAvailable answers the
        // reply.
        networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        assertEquals(mapOf("ok" to true), reply.value)
        // The callback is unregistered once the reply is answered.
        assertTrue(networkCallbacks.isEmpty())
    }

    @Test
    fun validateWifiReportsAnUnavailableNetwork() {
        launch(ACCESS_WIFI_STATE, CHANGE_WIFI_STATE, ACCESS_NETWORK_STATE, CHANGE_NETWORK_STATE)
        val reply = call("wifi_validation", "validateWifi", wifiArgs)
        networkCallbacks.single().onUnavailable()
        assertEquals(mapOf("ok" to false, "reason" to "connection_failed"), reply.value)
        assertTrue(networkCallbacks.isEmpty())
    }

    @Test
    fun validateWifiRefusesMissingArgumentsAndMissingPermissions() {
        // Without CHANGE_NETWORK_STATE, a complete request is answered with a result whose reason
        // is permission_denied, not with an error, and no callback is registered.
        launch(ACCESS_WIFI_STATE, CHANGE_WIFI_STATE, ACCESS_NETWORK_STATE)
        // A missing password fails the argument check first.
        assertEquals("error INVALID_ARGS", call("wifi_validation", "validateWifi", mapOf("ssid" to "Putuo-Guest")).value)
        assertEquals("permission_denied", (call("wifi_validation", "validateWifi", wifiArgs).value as Map<*, *>)["reason"])
        assertTrue(networkCallbacks.isEmpty())
    }

    @Test
    fun getPropertyReadsTheSystemProperty() {
        launch()
        // ro.build.version.sdk holds the API level of the run, so the expected value changes with
        // the configured SDK.
        assertEquals("35", call("system_properties", "getProperty", mapOf("key" to "ro.build.version.sdk")).value)
        assertEquals("error INVALID_ARGS", call("system_properties", "getProperty").value)
    }
}
