/*
 * Covers lookups through the search field against StockApiStub, whose nazwa.prg answer lists every
 * stock item and action whose name contains the text, ignoring case; the tests check how one
 * product, several products, an action and each kind of failure are shown.
 */
package com.lorvetro.scanapp

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTest() {
    @Test
    fun oneProductShowsItsDescriptionAndQuantityField() {
        search("chleb")
        waitForHtml("Chleb żytni")
        assertTrue(shownHtml()!!.contains("Stan: 8"))
        assertTrue(isShown(R.id.quantity_input) && isShown(R.id.send_button))
    }

    @Test
    fun severalProductsAreOfferedForAPick() {
        type(R.id.search_input, "MLEKO")
        // The keyboard's search action starts the lookup as the search button does.
        activity.findViewById<EditText>(R.id.search_input).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("Wybierz pozycję") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Both milk items match, listed in the stub's stock order; position 1 then picks the
        // second one.
        assertEquals(listOf("Mleko UHT 1l", "Mleko świeże 2% 1l"), List(list.adapter.count) { list.adapter.getItem(it) })
        list.performItemClick(null, 1, 1)
        waitForHtml("Mleko świeże 2% 1l")
        assertTrue(isShown(R.id.quantity_input))
        assertEquals("", activity.findViewById<EditText>(R.id.search_input).text.toString())
    }

    @Test
    fun actionShowsItsDescriptionWithoutQuantityField() {
        search("stan")
        // Only the action matches "stan", and its description lists every stock row as name:
        // quantity.
        waitForHtml("Chleb żytni: 8")
        assertTrue(isShown(R.id.web_view) && isShown(R.id.search_input))
        assertFalse(isShown(R.id.quantity_input))
    }

    @Test
    fun noMatchWrongKeyAndAddressWithoutSchemeAreToasted() {
        search("kawa")
        waitForToast("Nie znaleziono wyników")
        // A key other than KEY makes the stub answer 401 on every path.
        PreferencesManager(activity).setApiKey("zly")
        search("chleb")
        waitForToast("API error: 401")
        assertFalse(isShown(R.id.web_view))
        PreferencesManager(activity).setApiUrl("localhost:${stub.port}")
        search("chleb")
        waitForToastStartingWith("Błąd wyszukiwania")
        assertTrue(activity.findViewById<View>(R.id.search_button).isEnabled)
    }
}
