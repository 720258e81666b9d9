package rus.ama.taxiclient

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: the taxi service stand-in, then the launcher as Android starts it, and what the app
 * reached. Run: mvn -q test -Dtest=start (-Dandid=... for another device).
 */
@RunWith(RobolectricTestRunner::class)
class start {
    @Test
    fun launch() {
        stand.device(System.getProperty("andid", "device-1"))
        println("taxi service stand-in: " + stand.server.host)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        stand.waitFor { next = shadowOf(splash).nextStartedActivity; next != null || splash.isFinishing }
        if (next == null) {
            println("SplashActivity finished: " + ShadowToast.getTextOfLatestToast())
            return
        }
        val main: AppCompatActivity = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        stand.waitFor { main.supportFragmentManager.findFragmentById(R.id.container) != null }
        println("activity: " + main.javaClass.simpleName + ", extrstr " + next!!.getIntExtra("extrstr", 0))
        println("screen: " + main.supportFragmentManager.findFragmentById(R.id.container)?.javaClass?.simpleName)
        println("title: " + main.supportActionBar?.title)
    }
}
