/*
 * Plays Dart calls on the hfp channel against shadowed Bluetooth: bonded devices, the headset
 * profile, and discovery and bond broadcasts. pairAndConnectByName answers later. A bonded device
 * is connected at once and then checked on the headset profile. An unbonded one is first found by
 * discovery and bonded, then checked the same way. The tests idle the main looper so those checks
 * and each request's timeout can run, and they show that a newer request ends any older one.
 */
package com.zalvotix.tourism

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

class HfpTest : AppTest() {
    /**
     * Built on first use and then kept, so broadcasts, bonded sets and profile checks all see the
     * same device object.
     */
    private val guide by lazy { device("Guide Headset", "00:11:22:33:44:55") }
    private val other by lazy { device("Car Kit", "66:77:88:99:AA:BB") }

    /**
     * The 30-second default is long enough that only tests passing a shorter timeout ever reach
     * it.
     */
    private fun pair(timeoutMs: Int = 30_000) = call("hfp", "pairAndConnectByName", mapOf("name" to "Guide Headset", "timeoutMs" to timeoutMs))

    /** Asks to pair the bonded guide headset, with Bluetooth on and the permission granted. */
    private fun pairBonded(): Reply {
        bluetoothOn()
        shadowOf(adapter).setBondedDevices(setOf(guide))
        // BLUETOOTH_CONNECT is granted; without it the request is refused with PERMISSION_DENIED.
        launch(BLUETOOTH_CONNECT)
        return pair()
    }

    private fun found(device: BluetoothDevice) =
        broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    /**
     * Bond broadcasts always name the guide headset.
     */
    private fun bond(state: Int) = broadcast(
        Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, guide)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
    )

    @Test
    fun connectedHfpDevicesListsBondedHeadsetsOnTheHeadsetProfile() {
        bluetoothOn()
        shadowOf(adapter).setBondedDevices(setOf(guide, other))
        shadowOf(headset).addConnectedDevice(guide)
        launch(BLUETOOTH_CONNECT)
        // Only bonded devices connected on the headset profile are listed; Car Kit is bonded but
        // not connected.
        assertEquals(listOf("Guide Headset"), call("hfp", "connectedHfpDevices").value)
        // targetDeviceNames filters that list, so asking for Car Kit alone leaves it empty.
        assertEquals(emptyList<String>(), call("hfp", "connectedHfpDevices", mapOf("targetDeviceNames" to listOf("Car Kit"))).value)

        assertEquals(false, call("hfp", "disconnectHfp", mapOf("name" to "Guide Headset")).value)
        assertEquals(true, call("hfp", "disconnectHfp", mapOf("name" to "Car Kit")).value)
        assertEquals("error INVALID_ARG", call("hfp", "disconnectHfp").value)
    }

    @Test
    fun pairAndConnectByNameConnectsABondedDevice() {
        val reply = pairBonded()
        // The connect happens during the call, since the device is already listed, but the answer
        // waits for the first check.
        assertTrue(headset.connectedDevices.contains(guide))
        assertTrue(reply.answers.isEmpty())
        // The check at 500 ms finds the device connected, answers true and leaves the mode set to
        // communication.
        idle(500)
        assertEquals(true, reply.value)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, activity.audioManager.mode)
    }

    @Test
    fun pairAndConnectByNameGivesUpAfterTenChecks() {
        val reply = pairBonded()
        // Removing the device makes every check fail.
        shadowOf(headset).removeDevice(guide)
        // Ten checks 500 ms apart run to 5,000 ms: no answer at 4,900 ms, then false at 5,000 ms.
        idle(4_900)
        assertTrue(reply.answers.isEmpty())
        idle(100)
        assertEquals(false, reply.value)
    }

    @Test
    fun pairAndConnectByNameDiscoversBondsAndConnects() {
        bluetoothOn()
        launch(BLUETOOTH_CONNECT)
        val reply = pair()
        // The device is not bonded, so the request starts discovery.
        assertTrue(adapter.isDiscovering)
        found(other)
        // A found device with another name is ignored, and discovery goes on.
        assertTrue(adapter.isDiscovering)
        found(guide)
        // Finding the named device cancels discovery.
        assertFalse(adapter.isDiscovering)
        // What the system sends once the discovery is cancelled
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        // BONDING counts only as progress; BONDED connects the device and starts the checks, the
        // first of which answers 500 ms later.
        bond(BluetoothDevice.BOND_BONDING)
        bond(BluetoothDevice.BOND_BONDED)
        idle(500)
        assertEquals(true, reply.value)
        assertTrue(headset.connectedDevices.contains(guide))
        // The 30-second timeout passes after the success and adds no second answer.
        idle(30_000)
        assertEquals(1, reply.answers.size)
    }

    @Test
    fun aNewPairRequestEndsTheEarlierOneWhoseChecksAndTimeoutThenStayQuiet() {
        bluetoothOn()
        shadowOf(adapter).setBondedDevices(setOf(other))
        launch(BLUETOOTH_CONNECT)
        val checking = call("hfp", "pairAndConnectByName", mapOf("name" to "Car Kit"))
        shadowOf(headset).removeDevice(other)
        // Each new request answers the one before it with false at once.
        val scanning = pair(timeoutMs = 5_000)
        val last = pair()
        assertEquals(false, checking.value)
        assertEquals(false, scanning.value)
        // Reconnecting Car Kit would satisfy the first request's checks if they were still
        // running.
        shadowOf(headset).addConnectedDevice(other)
        // These 5 seconds also cover the scanning request's own timeout; neither that nor the
        // checks answer the newest reply.
        idle(5_000)
        assertTrue(last.answers.isEmpty())
        found(guide)
        // A BONDED broadcast straight after the device is found is enough, with no BONDING step.
        bond(BluetoothDevice.BOND_BONDED)
        idle(500)
        assertEquals(true, last.value)
    }

    @Test
    fun pairAndConnectByNameReportsFailedPairingFinishedDiscoveryAndTimeout() {
        bluetoothOn()
        launch(BLUETOOTH_CONNECT)
        val failed = pair()
        // Bond state NONE during pairing ends the request with PAIRING_FAILED.
        bond(BluetoothDevice.BOND_NONE)
        assertEquals("error PAIRING_FAILED", failed.value)

        val notFound = pair()
        // Discovery that ends without finding the name answers false, not an error.
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertEquals(false, notFound.value)

        val timedOut = pair(timeoutMs = 5_000)
        idle(5_000)
        // The timeout answers with an error, unlike a finished discovery, and cancels the scan
        // that is still running.
        assertEquals("error PAIRING_TIMEOUT", timedOut.value)
        assertFalse(adapter.isDiscovering)

        shadowOf(adapter).setEnabled(false)
        assertEquals("error BLUETOOTH_DISABLED", pair().value)
    }

    @Test
    fun pairAndConnectByNameRefusesBadRequests() {
        // Set before launch, so the activity gets no Bluetooth adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        launch()
        // The checks run in order: arguments, then permission, then adapter.
        assertEquals("error INVALID_ARG", call("hfp", "pairAndConnectByName").value)
        assertEquals("error PERMISSION_DENIED", pair().value)
        // In this state connectedHfpDevices answers with an empty list rather than an error.
        assertEquals(emptyList<String>(), call("hfp", "connectedHfpDevices").value)
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        assertEquals("error NO_BLUETOOTH", pair().value)
    }
}
