package com.pelreza.fintransfer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingBluetoothAdapter::class])
class MainActivityTest {
    @Test
    fun startShowsFirstScreenAndAsksForPermissions() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        with(activity.binding) {
            assertTrue(receiveButton.isEnabled && discoverButton.isEnabled)
            assertFalse(connectButton.isEnabled || pickButton.isEnabled || sendButton.isEnabled)
            assertEquals(View.GONE, confirmPanel.visibility)
        }
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun deviceWithoutBluetoothClosesWithToast() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals("Tässä laitteessa ei ole Bluetoothia.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun discoverListsEachDeviceOnceAndReportsCount() {
        val activity = startApp()
        activity.binding.discoverButton.performClick()
        assertTrue(bluetooth.isDiscovering)
        val named = bluetooth.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(named).setName("Puhelin")
        found(named)
        found(named)
        found(bluetooth.getRemoteDevice("00:11:22:33:44:66"))
        val list = activity.binding.deviceList
        assertEquals(
            listOf("Puhelin  •  00:11:22:33:44:55", "Bluetooth-laite  •  00:11:22:33:44:66"),
            (0 until list.adapter.count).map { list.adapter.getItem(it) }
        )
        application.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Löytyi 2 laitetta. Valitse vastaanottava FinTransfer-laite.", activity.binding.statusText.text.toString())
    }

    @Test
    fun deepLinkStartsListening() {
        val activity = startApp(Intent(Intent.ACTION_VIEW, Uri.parse("fintransfer://receive")))
        assertFalse(activity.binding.receiveButton.isEnabled)
        waitUntil("listening") { RecordingBluetoothAdapter.server != null }
    }
}
