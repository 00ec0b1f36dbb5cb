/*
 * Checks the first screen after launch and the settings dialog opened from the action bar: values
 * saved with the positive button must survive controller.recreate, since PreferencesManager keeps
 * them in SharedPreferences, while edits closed with the negative button must leave the saved
 * values as they were.
 */
package com.lorvetro.scanapp

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartAndSettingsTest : AppTest() {
    @Test
    fun launcherActivityShowsSearchScreen() {
        // The manifest's launcher entry must resolve to MainActivity.
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        assertEquals(MainActivity::class.java.name, launch?.component?.className)
        listOf(R.id.search_input, R.id.search_button, R.id.scan_button).forEach {
            assertTrue(activity.findViewById<View>(it).isShown)
        }
        listOf(R.id.quantity_input, R.id.send_button, R.id.camera_container, R.id.web_view).forEach {
            assertFalse(activity.findViewById<View>(it).isShown)
        }
        // Runs the lifecycle through to destroy; passing only needs no exception.
        controller.pause().stop().destroy()
    }

    @Test
    fun settingsAreSavedAcrossRestartOrDropped() {
        openSettings().apply {
            // The dialog opens with the values set in startApp and the switches' default of true.
            assertEquals("http://localhost:${stub.port}", input(R.id.api_url_input).text.toString())
            assertEquals(KEY, input(R.id.api_key_input).text.toString())
            assertTrue(switch(R.id.sound_switch).isChecked && switch(R.id.vibration_switch).isChecked)
            input(R.id.api_url_input).setText("http://localhost:1")
            input(R.id.api_key_input).setText("inny")
            switch(R.id.sound_switch).isChecked = false
            switch(R.id.vibration_switch).isChecked = false
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Rebuilds the activity, so the dialog below can only show what was saved.
        controller.recreate()
        openSettings().apply {
            assertEquals("http://localhost:1", input(R.id.api_url_input).text.toString())
            assertEquals("inny", input(R.id.api_key_input).text.toString())
            assertFalse(switch(R.id.sound_switch).isChecked || switch(R.id.vibration_switch).isChecked)
            input(R.id.api_url_input).setText("http://localhost:2")
            switch(R.id.sound_switch).isChecked = true
            getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        }
        // Reopened after the cancel, it still shows port 1 and sound off.
        openSettings().apply {
            assertEquals("http://localhost:1", input(R.id.api_url_input).text.toString())
            assertFalse(switch(R.id.sound_switch).isChecked)
        }
    }

    /** Taps the "Ustawienia" item in the action bar. */
    private fun openSettings(): AlertDialog {
        // Idles the main looper first so posted work has run before the settings item's view is
        // looked up in the window.
        shadowOf(Looper.getMainLooper()).idle()
        activity.window.decorView.findViewById<View>(R.id.action_settings).performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The !! fails the test at once if the dialog lacks a view with that id.
     */
    private fun AlertDialog.input(id: Int) = findViewById<EditText>(id)!!

    private fun AlertDialog.switch(id: Int) = findViewById<Switch>(id)!!
}
