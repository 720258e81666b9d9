package rus.ama.taxiclient

import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rus.ama.taxiclient.utils.MyFirebaseInstanceIDService
import taxiserver.taxiserver

/** The host's part: the taxi service stand-in, Firebase's provider, the device id, FCM's token. */
object stand {
    val server: taxiserver by lazy {
        taxiserver().start().also { System.setProperty("taxi.host", it.host) }
    }

    fun device(andid: String, token: String? = "token-$andid") {
        server
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, andid)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "rus.ama.taxiclient.firebaseinitprovider")
        if (token != null) Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().get().onNewToken(token)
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
