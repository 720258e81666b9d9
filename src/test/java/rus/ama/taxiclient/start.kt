package rus.ama.taxiclient

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        val (splash, next) = stand.splash()
        if (next == null) {
            println("activity: SplashActivity" + (if (splash.isFinishing) " (finished)" else "") + ", toast: " + ShadowToast.getTextOfLatestToast())
            return
        }
        val main = stand.open(next)
        println("activity: " + main.javaClass.simpleName + ", extrstr " + next.getIntExtra("extrstr", 0))
        println("screen: " + stand.screen(main)?.javaClass?.simpleName)
        println("title: " + main.supportActionBar?.title)
    }
}
