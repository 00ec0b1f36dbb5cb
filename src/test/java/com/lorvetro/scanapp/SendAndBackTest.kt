/*
 * Checks sending a quantity for a found product and the back key's steps; each test gets a fresh
 * StockApiStub, so the bread item starts at 8 and every accepted send adds to it through
 * zapis.prg.
 */
package com.lorvetro.scanapp

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SendAndBackTest : AppTest() {
    private fun findBread() {
        search("chleb")
        waitForHtml("Chleb żytni")
    }

    @Test
    fun sentQuantityAddsToStock() {
        findBread()
        assertTrue(shownHtml()!!.contains("Stan: 8"))
        type(R.id.quantity_input, "5")
        // The keyboard's done action sends like the send button: 8 + 5 gives Stan: 13.
        activity.findViewById<EditText>(R.id.quantity_input).onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitForHtml("Stan: 13")
        assertEquals("Dane wysłane poprawnie", ShadowToast.getTextOfLatestToast())
        assertFalse(isShown(R.id.quantity_input) || isShown(R.id.send_button))
        assertTrue(isShown(R.id.search_container))
        // Back closes the description left on screen, then a second send of 2 takes the stock from
        // 13 to 15.
        activity.onBackPressed()
        findBread()
        type(R.id.quantity_input, "2")
        click(R.id.send_button)
        waitForHtml("Stan: 15")
    }

    @Test
    fun emptyOrFractionalQuantityIsNotSent() {
        findBread()
        click(R.id.send_button)
        waitForToast("najpierw wpisz ilość")
        type(R.id.quantity_input, "1.5")
        click(R.id.send_button)
        waitForToastStartingWith("Error preparing data")
        // Read from the stub itself: neither the empty nor the fractional quantity changed the
        // stock.
        assertEquals(8, stub.stock.single { it.nazwa == "Chleb żytni" }.ilosc)
    }

    @Test
    fun backClosesScannerThenDescriptionThenLeaves() {
        startScan()
        val camera = camera()
        activity.onBackPressed()
        assertTrue(shadowOf(camera).isReleased)
        assertFalse(isShown(R.id.camera_container))
        assertTrue(isShown(R.id.search_container))
        findBread()
        // The first back from the description returns to search without finishing; only the next
        // one finishes the activity.
        activity.onBackPressed()
        assertFalse(isShown(R.id.web_view) || isShown(R.id.quantity_input))
        assertTrue(isShown(R.id.search_container))
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pauseStopsCameraAndDestroyReleasesAll() {
        startScan()
        val camera = camera()
        controller.pause()
        assertTrue(shadowOf(camera).isReleased)
        // A detection still queued after the pause is ignored.
        detect("5909876543210")
        assertEquals(0L, vibratedFor())
        // Runs the rest of the lifecycle; the test only needs it to finish without throwing.
        controller.stop().destroy()
    }
}
