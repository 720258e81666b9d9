package rus.ama.taxiclient

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rus.ama.taxiclient.utils.MyFirebaseInstanceIDService
import taxiserver.taxiserver

/** The host's part: the taxi service stand-in, Firebase's provider, the device id, FCM's token. */
object stand {
    /** Started, and the app pointed at it, before any test's app code reads EndPoints. */
    val server = taxiserver().start().also { System.setProperty("taxi.host", it.host) }

    /** Runs block with the stand-in stopped, then starts it again on the same port. */
    fun down(block: () -> Unit) {
        val port = server.port
        server.stop()
        try {
            block()
        } finally {
            server.start(port)
        }
    }

    fun device(andid: String, token: String? = "token-$andid") {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, andid)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "rus.ama.taxiclient.firebaseinitprovider")
        if (token != null) Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().get().onNewToken(token)
    }

    /** MainActivity as the splash starts it, with extrstr when given. */
    fun open(extrstr: Int? = null): MainActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (extrstr != null) i.putExtra("extrstr", extrstr)
        return open(i)
    }

    fun open(i: Intent): MainActivity {
        val act = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return act
    }

    /** The launcher: the splash, and the intent it started (null when it started none). */
    fun splash(): Pair<SplashActivity, Intent?> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        waitFor { next = shadowOf(splash).nextStartedActivity; next != null || splash.isFinishing }
        return splash to next
    }

    fun screen(act: MainActivity) = act.supportFragmentManager.findFragmentById(R.id.container)

    /** Which of order, history, quit and registration the drawer shows. */
    fun drawer() = listOf(R.id.nav_zakaz, R.id.nav_hist, R.id.nav_quit, R.id.nav_reg).map { MainActivity.navigationView.menu.findItem(it).isVisible }
    val ORDER_MENU = listOf(true, true, true, false)
    val REG_MENU = listOf(false, false, false, true)

    /** A tap on a drawer item. */
    fun pick(id: Int) {
        MainActivity.navigationView.menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user leaves the screen by the drawer's help item, before any reply in flight is handled. */
    fun leave(act: MainActivity) {
        act.onNavigationItemSelected(MainActivity.navigationView.menu.findItem(R.id.nav_help))
        act.supportFragmentManager.executePendingTransactions()
    }

    /** The menu item menuId shows the hidden panel, and hides it again. */
    fun toggles(act: MainActivity, menuId: Int, panel: View) {
        org.junit.Assert.assertEquals(View.GONE, panel.visibility)
        shadowOf(act).clickMenuItem(menuId)
        org.junit.Assert.assertEquals(View.VISIBLE, panel.visibility)
        shadowOf(act).clickMenuItem(menuId)
        org.junit.Assert.assertEquals(View.GONE, panel.visibility)
    }

    /** Every text under v, joined. */
    fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
        else -> ""
    }

    /** Runs the paused main looper until done() holds, for at most about 10 s. */
    fun waitFor(done: () -> Boolean): Boolean {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }
}
