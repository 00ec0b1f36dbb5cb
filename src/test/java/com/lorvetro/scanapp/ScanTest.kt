/*
 * Drives the barcode path end to end: startScan grants the camera permission and adds a back
 * camera, detect hands a code straight to the activity's barcode processor, and the assertions
 * follow the signals, the camera shutdown and the lookup against StockApiStub, whose answer
 * arrives on another thread and is awaited by idling the main looper.
 */
package com.lorvetro.scanapp

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ScanTest : AppTest() {
    @Test
    fun scannedCodeSignalsStopsCameraAndShowsProduct() {
        startScan()
        assertTrue(isShown(R.id.camera_container))
        val camera = camera()
        assertTrue(shadowOf(camera).isPreviewing)
        // The code belongs to the bread item in the stub's stock, so the lookup answers with its
        // description.
        detect("5909876543210")
        // Vibration lasts 100 ms and the beep player is started, both on by default in
        // PreferencesManager.
        assertEquals(100L, vibratedFor())
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep).state)
        assertTrue(shadowOf(camera).isReleased)
        assertFalse(isShown(R.id.camera_container))
        waitForHtml("Chleb żytni")
        assertTrue(isShown(R.id.quantity_input) && isShown(R.id.send_button))
    }

    @Test
    fun signalsSwitchedOffInSettingsStaySilent() {
        // Written after setup, so the test expects the activity to read these switches when a code
        // is detected.
        PreferencesManager(activity).apply {
            setVibrationEnabled(false)
            setSoundEnabled(false)
        }
        startScan()
        detect("5909876543210")
        assertEquals(0L, vibratedFor())
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep).state)
        waitForHtml("Chleb żytni")
    }

    @Test
    fun refusedCameraPermissionAndAddressWithoutSchemeAreToasted() {
        click(R.id.scan_button)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // Called directly with a denied result, as if the user refused the system dialog.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        waitForToast("Camera permission is required")
        assertFalse(isShown(R.id.camera_container))
        PreferencesManager(activity).setApiUrl("localhost:${stub.port}")
        startScan()
        detect("5909876543210")
        waitForToastStartingWith("API request failed")
        assertTrue(isShown(R.id.search_container))
    }
}
