/*
 * Robolectric tests of MainActivity's navigation. Each test opens the activity through stand.open,
 * taps drawer items with stand.pick and reads the fragment in the container with stand.screen. The
 * launch extra decides the first screen and which drawer items show. Later navigation swaps the
 * fragment and the toolbar title together. The static MainActivity.navigationView and fab are read
 * directly, and the main looper is idled after each action before anything is checked.
 */
package rus.ama.taxiclient

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rus.ama.taxiclient.stand.open
import rus.ama.taxiclient.stand.pick
import rus.ama.taxiclient.stand.screen
import rus.ama.taxiclient.stand.texts
import rus.ama.smskod.frgmnts.frgmnt_ab
import rus.ama.smskod.frgmnts.frgmnt_help
import rus.ama.smskod.frgmnts.frgmnt_hist
import rus.ama.smskod.frgmnts.frgmnt_reg
import rus.ama.smskod.frgmnts.frgmnt_zakaz

/** The main screen, its drawer and the screens it leads to. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchCodeChoosesScreenAndMenu() {
        // Extra 123 opens registration: fragment frgmnt_reg, title "Регистрация", and only the
        // registration drawer item visible.
        val reg = open(123)
        assertTrue(screen(reg) is frgmnt_reg)
        assertEquals("Регистрация", reg.supportActionBar!!.title)
        assertEquals(stand.REG_MENU, stand.drawer())

        // With no extra, the activity opens ordering instead, with the order, history and quit
        // items visible.
        val zak = open()
        assertTrue(screen(zak) is frgmnt_zakaz)
        assertEquals("Заказ", zak.supportActionBar!!.title)
        assertEquals(stand.ORDER_MENU, stand.drawer())
    }

    @Test
    fun showhideItemMenuShowsExactlyOneSet() {
        open(123)
        // true shows the order set and false shows the registration set. REG_MENU and ORDER_MENU
        // are exact complements, so each call leaves exactly one set showing.
        MainActivity.showhideItemMenu(true)
        assertEquals(stand.ORDER_MENU, stand.drawer())
        MainActivity.showhideItemMenu(false)
        assertEquals(stand.REG_MENU, stand.drawer())
    }

    @Test
    fun drawerItemsSwapScreenAndTitle_fabOpensOrder_backClosesDrawer() {
        val act = open(1)
        // Each drawer item puts its own fragment class in the container and copies the item's menu
        // title into the toolbar.
        for ((id, cls) in listOf(R.id.nav_hist to frgmnt_hist::class.java, R.id.nav_ab to frgmnt_ab::class.java,
                R.id.nav_help to frgmnt_help::class.java, R.id.nav_reg to frgmnt_reg::class.java, R.id.nav_zakaz to frgmnt_zakaz::class.java)) {
            pick(id)
            assertEquals(cls, screen(act)!!.javaClass)
            assertEquals(MainActivity.navigationView.menu.findItem(id).title, act.supportActionBar!!.title)
        }
        pick(R.id.nav_hist)
        assertEquals(View.VISIBLE, MainActivity.fab.visibility)
        // The floating button is visible on history and leads to ordering; the looper is idled
        // before the fragment is checked.
        MainActivity.fab.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(screen(act) is frgmnt_zakaz)
        assertEquals("Заказ", act.supportActionBar!!.title)

        val drawer = act.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // Back with the drawer open closes the drawer and leaves the activity running.
        act.onBackPressed()
        repeat(20) { // frames: Robolectric draws none, so the drawer's slide is stepped here
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            drawer.computeScroll()
        }
        // Twenty steps of 50 ms give the slide one second of looper time.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(act.isFinishing)
    }

    @Test
    fun historyCancelsNotificationsAndTogglesHelp() {
        val act = open(1)
        val nm = act.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification 415 is posted first, so the check below shows that opening history cancels
        // notifications already posted.
        nm.notify(415, NotificationCompat.Builder(act, "c").setSmallIcon(R.drawable.ic_stat_name).build())
        pick(R.id.nav_hist)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        val help = screen(act)!!.requireView().findViewById<LinearLayout>(R.id.popup_ma_help_mll)
        assertEquals(act.getString(R.string.frgmnt_hist_help), help.findViewById<TextView>(R.id.popup_ma_help).text.toString())
        stand.toggles(act, R.id.menu_frgmnt_hist_help, help)
    }

    @Test
    fun aboutShowsNameVersionAndLicences() {
        val act = open(1)
        pick(R.id.nav_ab)
        val v = screen(act)!!.requireView()
        // The about text is the app name and version prefix followed by the frgmnt_ab resource.
        // The software button opens a dialog whose joined texts contain both licence strings.
        assertEquals("Приложение \"Такси клиент\" v. 1.0" + act.getString(R.string.frgmnt_ab), v.findViewById<TextView>(R.id.fr_abid).text.toString())
        v.findViewById<View>(R.id.ab_button_po).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val shown = texts(dialog.window!!.decorView)
        assertTrue(shown, shown.contains(act.getString(R.string.lictrtprt)) && shown.contains(act.getString(R.string.licenses_lib)))
    }

    @Test
    fun helpShowsHelpText() {
        val act = open(1)
        pick(R.id.nav_help)
        // texts joins every TextView with spaces, so equality also means no other TextView under
        // the help view adds text or a space.
        assertEquals(act.getString(R.string.frgmnt_help), texts(screen(act)!!.requireView()))
    }

    @Test
    fun shareStartsChooserWithRecommendationAndStoreLink() {
        val act = open(1)
        pick(R.id.nav_share)
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent as EXTRA_INTENT; its text opens with the
        // recommendation and ends with the app's store page address.
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("Рекомендую приложение Такси клиент"))
        assertTrue(text, text.endsWith("https://play.google.com/store/apps/details?id=rus.ama.taxiclient"))
    }
}
