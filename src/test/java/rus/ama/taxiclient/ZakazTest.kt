/*
 * Robolectric tests of the order screen frgmnt_zakaz. Street fields get suggestions from
 * stand.server, and a picked suggestion fills the street and its coordinates. The price line in
 * tvn follows the distance, the tariff in the toolbar spinner and the extras checkboxes. Further
 * tests cover the distance formula alone, when the order button is enabled, the options panel, a
 * stopped server, replies after leaving, and the onestreet geocoder shadow.
 */
package rus.ama.taxiclient

import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.time.Duration
import java.util.Locale
import rus.ama.smskod.frgmnts.frgmnt_zakaz
import rus.ama.taxiclient.stand.open
import rus.ama.taxiclient.stand.screen
import rus.ama.taxiclient.stand.waitFor

/** The fare estimate on the order screen, its streets from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ZakazTest {
    private fun order(): Pair<MainActivity, frgmnt_zakaz> {
        // Device "zakaz" with launch code 1 opens ordering; the fragment is cast so its fields can
        // be read.
        stand.device("zakaz")
        val act = open(1)
        return act to screen(act) as frgmnt_zakaz
    }

    /** Types part of a street, waits for the stand-in's suggestions and taps the first. */
    private fun pickStreet(field: AppCompatAutoCompleteTextView, typed: String) {
        field.setText(typed)
        // Waiting until the first suggestion contains the typed text keeps an older list from
        // being tapped.
        assertTrue(waitFor { field.adapter.count > 0 && field.adapter.getItem(0).toString().contains(typed) })
        field.showDropDown()
        // The drop-down gets a little looper time before its popup takes the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tariff(act: MainActivity, pos: Int) {
        val spinner = act.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_frgmnt_zak_ddl).actionView as Spinner
        // The spinner lists the tariffs in this order, so positions 0, 1 and 2 are Эконом, Комфорт
        // and Бизнес.
        assertEquals(listOf("Эконом", "Комфорт", "Бизнес"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        spinner.setSelection(pos)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the third line of tvn: "775 метров \n 1 минут \n 36 рублей за проезд" gives "36 рублей
     * за проезд".
     */
    private fun rub(z: frgmnt_zakaz) = z.tvn.text.split("\n")[2].trim()

    @Test
    fun twoPickedStreetsTariffAndExtraGivePrice() {
        val (act, z) = order()
        val v = z.requireView()
        // house numbers after the streets: the Geocoder lookup they start finds nothing under
        // Robolectric (IOException after its timeout), so the picked suggestions' points stay
        pickStreet(z.et_ul1, "Бау")
        assertEquals("Казань, ул. Баумана", z.et_ul1.text.toString())
        v.findViewById<TextView>(R.id.frgmnt_zakaz_et_ul1_dom).text = "10"
        pickStreet(z.et_ul2, "Пушк")
        v.findViewById<TextView>(R.id.frgmnt_zakaz_et_ul2_dom).text = "5"
        // The picked suggestions set both points, kept as strings.
        assertEquals(listOf("55.7887", "49.115", "55.7905", "49.127"), listOf(z.ul1_lat, z.ul1_lon, z.ul2_lat, z.ul2_lon))
        tariff(act, 1)
        v.findViewById<CheckBox>(R.id.frgmnt_zakaz_cb_bagaz).isChecked = true
        v.findViewById<View>(R.id.frgmnt_zak_ok_2).performClick()
        // 775 m: 0.775 km x 21.5 = 16 roubles, + 20 for luggage
        assertEquals("775 метров \n 1 минут \n 36 рублей за проезд", z.tvn.text.toString())
    }

    @Test
    fun distanceFormula() {
        val z = frgmnt_zakaz()
        // One degree of latitude is 111107 m, which puts the sphere's radius near 6366 km (111107
        // × 180 / π).
        assertEquals(111107.0, z.meterDistanceBetweenPoints(0f, 0f, 1f, 0f), 1.0)
        // the two streets above, by the haversine formula on the same sphere: 776 m
        assertEquals(776.0, z.meterDistanceBetweenPoints(55.7887f, 49.115f, 55.7905f, 49.127f), 5.0)
    }

    @Test
    fun tariffsAndExtrasSetThePrice() {
        val (act, z) = order()
        val v = z.requireView()
        z.ul1_lat = "0"; z.ul1_lon = "0"; z.ul2_lat = "0.05"; z.ul2_lon = "0" // 5555 m
        tariff(act, 0)
        // 0.05 degrees of latitude at Эконом cost 83. The price is read with no button press, so
        // tariff and checkbox changes recompute it at once.
        assertEquals("83 рублей за проезд", rub(z))
        for (id in listOf(R.id.frgmnt_zakaz_cb_kreslo, R.id.frgmnt_zakaz_cb_bagaz, R.id.frgmnt_zakaz_cb_animal))
            v.findViewById<CheckBox>(id).isChecked = true
        // All three extras add 80 at Эконом.
        assertEquals("163 рублей за проезд", rub(z))
        tariff(act, 2)
        assertEquals("219 рублей за проезд", rub(z))
        v.findViewById<CheckBox>(R.id.frgmnt_zakaz_cb_animal).isChecked = false
        tariff(act, 1)
        // Without the pet option, Комфорт gives 169 for the same route.
        assertEquals("169 рублей за проезд", rub(z))
    }

    @Test
    fun buttonNeedsBothStreetsAndHouses() {
        val (_, z) = order()
        val v = z.requireView()
        val bt = v.findViewById<View>(R.id.frgmnt_zak_ok_2)
        v.findViewById<TextView>(R.id.frgmnt_zakaz_et_ul1_dom).text = "1"
        v.findViewById<TextView>(R.id.frgmnt_zakaz_et_ul2_dom).text = "2"
        z.et_ul1.setText("Казань, ул. Баумана")
        // The button needs both streets and both houses: one street is not enough, and clearing a
        // house disables it again.
        assertFalse(bt.isEnabled)
        z.et_ul2.setText("Казань, ул. Пушкина")
        assertTrue(bt.isEnabled)
        v.findViewById<TextView>(R.id.frgmnt_zakaz_et_ul2_dom).text = ""
        assertFalse(bt.isEnabled)
    }

    @Test
    fun extrasItemTogglesOptionsPanel() {
        val (act, z) = order()
        stand.toggles(act, R.id.menu_frgmnt_zak_dop, z.requireView().findViewById(R.id.frgmnt_zak_ll_par))
    }

    @Test
    fun serviceDownGivesToastAndFilteredPickKeepsItsStreet() {
        val (_, z) = order()
        z.et_ul1.setText("ул.")
        // "ул." brings 11 suggestions, the list the filter below falls back on.
        assertTrue(waitFor { z.et_ul1.adapter.count == 11 })
        stand.down {
            // the new request fails, so the typed text filters the streets that "ул." brought
            pickStreet(z.et_ul1, "ул. К")
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == z.getString(R.string.oErr_set) })
            // The filtered pick still sets its point, lat 55.795 for Кремлёвская.
            assertEquals("Казань, ул. Кремлёвская", z.et_ul1.text.toString())
            assertEquals("55.795", z.ul1_lat)
        }
        // Once the server runs again, a new prefix gets fresh suggestions.
        pickStreet(z.et_ul1, "Пушк")
        assertEquals("Казань, ул. Пушкина", z.et_ul1.text.toString())
    }

    @Test
    fun repliesAfterLeavingTheScreen() {
        val (act, z) = order()
        z.et_ul1.setText("Бау")
        // Leaving before the reply lands still fills the adapter, with one street for "Бау".
        stand.leave(act)
        assertTrue(waitFor { z.et_ul1.adapter.count == 1 })
        stand.down {
            z.et_ul1.setText("Пушк")
            // A failed request after leaving still shows the error toast.
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == act.getString(R.string.oErr_set) })
        }
    }

    @Test
    @Config(shadows = [onestreet::class])
    fun failedLookupKeepsPickupPoint() {
        val (_, z) = order()
        val v = z.requireView()
        z.et_ul1.setText("Бау")
        z.et_ul2.setText("Казань, ул. Пушкина")
        v.findViewById<TextView>(R.id.frgmnt_zakaz_et_ul2_dom).text = "5"
        // The lookup text is street, comma, house: "Казань, ул. Пушкина,5" finds 55.79 through
        // onestreet.
        assertEquals("55.79", z.ul2_lat)
        v.findViewById<TextView>(R.id.frgmnt_zakaz_et_ul1_dom).text = "10"
        // et_ul1 was only typed, never picked, and its lookup throws, so ul1_lat stays empty.
        assertEquals("", z.ul1_lat)
    }
}

/** A geocoder that finds one house; any other lookup fails as a lost connection does. */
@Implements(Geocoder::class)
class onestreet {
    /**
     * Robolectric calls this in place of Geocoder.getFromLocationName while the shadow is active.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> =
        if (name == "Казань, ул. Пушкина,5") listOf(Address(Locale.ROOT).apply { latitude = 55.79; longitude = 49.13 })
        else throw IOException("no geocoder")
}
