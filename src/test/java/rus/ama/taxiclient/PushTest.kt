/*
 * Robolectric tests of the push side. The token service stores FCM's token through
 * SharedPrefManager and posts notification payloads. The messaging service parses a JSON data
 * payload only while the isEnable setting allows it. MyNotificationManager's show methods each
 * post under their own id, and NotifCancelALL removes some of those. message() builds the incoming
 * messages, and results are read back through the shadow NotificationManager.
 */
package rus.ama.taxiclient

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rus.ama.taxiclient.utils.MyFirebaseInstanceIDService
import rus.ama.taxiclient.utils.MyFirebaseMessagingService
import rus.ama.taxiclient.utils.MyNotificationManager
import rus.ama.taxiclient.utils.NotificationReceiverO
import rus.ama.taxiclient.utils.SharedPrefManager

/** FCM's calls into the services, and the app's notifications. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Builds a RemoteMessage from string pairs in a Bundle; here the gcm.n. keys carry the
     * notification part and FCMdata carries the data part.
     */
    private fun message(vararg kv: Pair<String, String>) = RemoteMessage(Bundle().apply { kv.forEach { putString(it.first, it.second) } })

    @Test
    fun tokenIsStoredAndNotificationPayloadIsPosted() {
        val service = Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().get()
        // onNewToken writes through SharedPrefManager, so the token reads back from the "fcm"
        // preferences.
        service.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", SharedPrefManager.getInstance(app).deviceToken)

        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "Машина подана"))
        // A notification payload is posted under id 1000 on the asserted channel, titled with the
        // app name and showing the body.
        val n = nm.getNotification(1000)
        assertEquals("Nilesh_channel", n.channelId)
        assertEquals("Такси клиент", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Машина подана", n.extras.getString(Notification.EXTRA_TEXT))

        // a data-only message has no notification payload: still one notice, and no crash
        service.onMessageReceived(message("FCMdata" to "{}"))
        // The data-only message replaces that notice: id 1000 still exists but now has no text.
        assertEquals(null, nm.getNotification(1000).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun dataPayloadIsReadOnlyWhenTheSettingAllows() {
        val data = "FCMdata" to """{"title":"Заказ","message":"Машина подана"}"""
        val on = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // With isEnable at its default of true, title and message come from the JSON in FCMdata.
        on.onMessageReceived(message(data))
        assertEquals("Заказ", on.title)
        assertEquals("Машина подана", on.message)

        // commit writes synchronously to the same file and key that settings.isEnable reads, so
        // the next service sees false and leaves both fields "".
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("isEnable", false).commit()
        val off = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        off.onMessageReceived(message(data))
        assertEquals("", off.title)
        assertEquals("", off.message)
    }

    @Test
    fun inboxSummaryCountsRepeatsAndCancelAllRemovesIt() {
        val m = MyNotificationManager(app)
        // Four posts, "a" three times and "b" once, give one inbox notification: the summary reads
        // 4 new from 2 sources, with one line per distinct text and its count. NotifCancelALL then
        // removes it.
        for (text in listOf("a", "b", "a", "a")) m.showSmallNotification("Такси", text, Intent(app, MainActivity::class.java), "")
        val n = nm.getNotification(m.ID_NOTIFICATION)
        assertEquals("Новых: 4 от 2 ист-ов", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString())
        assertEquals(listOf("a(3)", "b(1)"), n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })
        m.NotifCancelALL()
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test
    fun eachShowMethodPostsUnderItsId() {
        val m = MyNotificationManager(app)
        val i = Intent(app, MainActivity::class.java)
        val url = stand.server.host + "none.png" // no picture there: the text parts alone
        // Five show methods post under five ids; the one with buttons posts under its id argument
        // "77".
        m.showNotification_enable("Такси", "на линии", i)
        m.showSmallNotificationWithBut("Запрос", "разрешить?", "77", Intent("YES_ACTION"), Intent("NO_ACTION"), "")
        m.showBigNotification("Такси", "<b>Машина</b>", url, "1", i)
        m.showSmallNotification_getzapros("Запрос", "новый", "5", i, "")
        m.showSmallNotificationNoChannel("Такси", "текст", "6", i)
        assertEquals(setOf(m.ID_NOTIFICATION_enable, 77, m.ID_BIG_NOTIFICATION, m.ID_NOTIFICATION_BL, m.ID_SMALL_NOTIFICATION),
            nm.activeNotifications.map { it.id }.toSet())
        m.NotifCancelALL()
        // the ongoing notification and the one under its request's id stay
        assertEquals(setOf(m.ID_NOTIFICATION_enable, 77), nm.activeNotifications.map { it.id }.toSet())
        // The variant without a channel posts under the same big-notification id and keeps its
        // text.
        m.showBigNotificationNoChannel("Такси", "картинка", url, "1", i)
        assertEquals("картинка", nm.getNotification(m.ID_BIG_NOTIFICATION).extras.getString(Notification.EXTRA_TEXT))

        // Exactly NotificationReceiverO is registered for YES_ACTION inside this package.
        val receivers = app.packageManager.queryBroadcastReceivers(Intent("YES_ACTION").setPackage(app.packageName), 0)
        assertEquals(listOf(NotificationReceiverO::class.java.name), receivers.map { it.activityInfo.name })
    }
}
