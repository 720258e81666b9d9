/*
 * Robolectric tests of launch and phone registration against stand.server. The splash chooses
 * launch code 123 or 1. A ten-digit number makes the server record a code in server.sms, and
 * entering that code stores activate 1 and opens ordering. Each test first sets its own device id
 * through stand.device, and waitFor runs the main looper while replies come back. Error paths
 * cover a missing token, no network, a stopped server and replies that land after the screen is
 * left.
 */
package rus.ama.taxiclient

import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import com.gc.materialdesign.views.ButtonRectangle
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import rus.ama.smskod.frgmnts.frgmnt_reg
import rus.ama.smskod.frgmnts.frgmnt_zakaz
import rus.ama.taxiclient.dialogs.dialogreg
import rus.ama.taxiclient.stand.open
import rus.ama.taxiclient.stand.screen
import rus.ama.taxiclient.stand.server
import rus.ama.taxiclient.stand.splash
import rus.ama.taxiclient.stand.waitFor
import rus.ama.taxiclient.utils.settings
import java.time.Duration

/** Launch, phone registration, quit and the registration dialog, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    /**
     * Builds a fresh wrapper on each read over the app's "settings" preferences, so checks see the
     * latest stored values.
     */
    private val set get() = settings(RuntimeEnvironment.getApplication())

    private fun view(act: MainActivity) = screen(act)!!.requireView()

    /** Types the number and asks for the code; returns the code the stand-in "sent". */
    private fun sendNumber(act: MainActivity, pnum: String): String? {
        view(act).findViewById<TextInputEditText>(R.id.frgmnt_reg_et_num).setText(pnum)
        view(act).findViewById<View>(R.id.frgmnt_reg_ok_num).performClick()
        // The code is taken from server.sms, keyed by number; the result is null when none arrives
        // within waitFor's limit.
        waitFor { server.sms[pnum] != null }
        return server.sms[pnum]
    }

    private fun sendCode(act: MainActivity, kod: String) {
        // Resetting toasts first means any toast counted below comes from this attempt.
        ShadowToast.reset()
        view(act).findViewById<TextInputEditText>(R.id.frgmnt_reg_et_kod).setText(kod)
        view(act).findViewById<View>(R.id.frgmnt_reg_ok_kod).performClick()
        // Ends on either outcome: the ordering screen for a right code, or a toast for a wrong
        // code or an error.
        waitFor { screen(act) is frgmnt_zakaz || ShadowToast.shownToastCount() > 0 }
    }

    private fun register(pnum: String): MainActivity {
        // The splash's own intent opens MainActivity, as a real launch would; !! fails the test
        // when the splash starts nothing or no code arrives.
        val act = open(splash().second!!)
        sendCode(act, sendNumber(act, pnum)!!)
        return act
    }

    @Test
    fun newDeviceLandsOnRegistration() {
        stand.device("reg-new")
        val (_, next) = splash()
        // A new device id gets launch code 123, which opens registration.
        assertEquals(123, next!!.getIntExtra("extrstr", 0))
        assertTrue(screen(open(next)) is frgmnt_reg)
    }

    @Test
    fun confirmedNumberOpensOrderingAndNextLaunchLandsThere() {
        stand.device("reg-ok")
        val act = register("9001112233")
        assertTrue(screen(act) is frgmnt_zakaz)
        assertEquals("Заказ", act.supportActionBar!!.title)
        assertEquals(stand.ORDER_MENU, stand.drawer())
        // A right code stores activate 1, and the next splash passes 1 and opens ordering
        // directly.
        assertEquals(1, set.isActivate())

        val (_, next) = splash()
        assertEquals(1, next!!.getIntExtra("extrstr", 0))
        assertTrue(screen(open(next)) is frgmnt_zakaz)
    }

    @Test
    fun splashErrorPaths() {
        // no stored push token: the restart prompt, the splash stays
        stand.device("splash-notoken", token = null)
        splash().let { (s, next) -> assertFalse(s.isFinishing); assertNull(next) }
        assertEquals("Перезапустите приложение...", ShadowToast.getTextOfLatestToast())

        // no network: toast, the splash closes, nothing is sent
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetworkInfo
        // A null active network reads as offline; the saved network is put back afterwards so the
        // next part has one.
        shadowOf(cm).setActiveNetworkInfo(null)
        val (s, next) = splash()
        assertTrue(s.isFinishing)
        assertEquals(s.getString(R.string.mapAct_err_notnet), ShadowToast.getTextOfLatestToast())
        assertNull(next)
        shadowOf(cm).setActiveNetworkInfo(net)

        // the service down: the error toast and the splash closes
        stand.device("splash-down")
        // stand.down stops the server around the block, so the splash's request fails and it shows
        // oErr_set.
        stand.down {
            splash().let { (s, next) -> assertTrue(s.isFinishing); assertNull(next) }
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.oErr_set), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun numberLockWrongCodeAndLengths() {
        stand.device("reg-wrong")
        val act = open(splash().second!!)
        val num = view(act).findViewById<TextInputEditText>(R.id.frgmnt_reg_et_num)
        val kod = view(act).findViewById<TextInputEditText>(R.id.frgmnt_reg_et_kod)
        val bt = view(act).findViewById<ButtonRectangle>(R.id.frgmnt_reg_ok_num)

        // Nine digits are refused with an error and leave the button usable; the ten-digit numbers
        // used elsewhere are accepted.
        num.setText("900111223")
        bt.performClick()
        assertEquals("укажите номер", num.error)
        assertTrue(bt.isEnabled)

        val sent = sendNumber(act, "9004445566")!!
        // After a send, the button locks and a countdown starting with " 2" appears; 31 s of
        // looper time unlock the button and clear the text.
        assertFalse(bt.isEnabled)
        assertTrue(view(act).findViewById<TextView>(R.id.frgmnt_reg_tv_povtor).text.startsWith(" 2"))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(bt.isEnabled)
        assertEquals("", view(act).findViewById<TextView>(R.id.frgmnt_reg_tv_povtor).text.toString())

        // A three-digit code is refused at once with an error.
        kod.setText("123")
        view(act).findViewById<View>(R.id.frgmnt_reg_ok_kod).performClick()
        assertEquals("укажите код", kod.error)

        // Picks a code certain to differ from the one sent ("0001" when "0000" was sent, else
        // "0000"); it leaves registration showing and activate at 0.
        sendCode(act, if (sent == "0000") "0001" else "0000")
        assertEquals("повторите попытку", ShadowToast.getTextOfLatestToast())
        assertTrue(screen(act) is frgmnt_reg)
        assertEquals(0, set.isActivate())
    }

    @Test
    fun errorsAfterLeavingTheScreenStillShow() {
        stand.device("reg-away")
        val act = open(123)
        val v = view(act)
        // With the server stopped, both requests fail; leaving before their replies are handled
        // still yields both error toasts, and the last one is oErr_set.
        stand.down {
            ShadowToast.reset()
            v.findViewById<TextInputEditText>(R.id.frgmnt_reg_et_num).setText("9001112200")
            v.findViewById<View>(R.id.frgmnt_reg_ok_num).performClick()
            v.findViewById<TextInputEditText>(R.id.frgmnt_reg_et_kod).setText("1234")
            v.findViewById<View>(R.id.frgmnt_reg_ok_kod).performClick()
            stand.leave(act)
            assertTrue(waitFor { ShadowToast.shownToastCount() == 2 })
            assertEquals(act.getString(R.string.oErr_set), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun helpItemTogglesHelpPanel() {
        val act = open(123)
        stand.toggles(act, R.id.menu_frgmnt_reg_help, view(act).findViewById(R.id.frgmnt_reg_ll_help))
    }

    @Test
    fun quitForgetsConfirmationAndShowsRegistration() {
        stand.device("reg-quit")
        val act = register("9007778899")
        // A stored number is set by hand so the quit below can be seen clearing it.
        set.setPnum("9007778899")
        ShadowToast.reset()
        // Quit shows its success toast and "1", clears the number and activate, returns to
        // registration with its menu, and makes the next launch code 123.
        stand.pick(R.id.nav_quit)
        assertTrue(waitFor { ShadowToast.showedToast("Выход упешен") })
        assertTrue(ShadowToast.showedToast("1"))
        assertEquals("", set.getPnum())
        assertEquals(0, set.isActivate())
        assertTrue(screen(act) is frgmnt_reg)
        assertEquals(stand.REG_MENU, stand.drawer())
        assertEquals(123, splash().second!!.getIntExtra("extrstr", 0))
    }

    @Test
    fun dialogNumberThenCode_cancelFinishesMain() {
        stand.device("reg-dialog")
        val act = open(123)
        val dlg = dialogreg(act)
        dlg.showdialog()
        val ok = dlg.dialogpre.findViewById<View>(R.id.das_ib_ok)
        // Eight digits are refused. Ten digits are sent, and the number field then gives way to
        // the code field.
        dlg.et.setText("90012345")
        ok.performClick()
        assertEquals("укажите номер", dlg.et.error)
        dlg.et.setText("9001234567")
        ok.performClick()
        waitFor { dlg.et_kod.visibility == View.VISIBLE }
        assertEquals(View.GONE, dlg.et.visibility)
        ShadowToast.reset()
        // The code from server.sms confirms the number: toast "1" appears, the dialog closes and
        // the next launch code is 1.
        dlg.et_kod.setText(server.sms["9001234567"])
        ok.performClick()
        waitFor { ShadowToast.shownToastCount() > 0 }
        assertEquals("1", ShadowToast.getTextOfLatestToast())
        assertFalse(dlg.dialogpre.isShowing)
        assertEquals(1, splash().second!!.getIntExtra("extrstr", 0))

        val other = dialogreg(act)
        other.showdialog()
        // Cancel on a fresh dialog closes it and finishes MainActivity.
        other.dialogpre.findViewById<View>(R.id.das_ib_otmena).performClick()
        assertFalse(other.dialogpre.isShowing)
        assertTrue(act.isFinishing)
    }
}
