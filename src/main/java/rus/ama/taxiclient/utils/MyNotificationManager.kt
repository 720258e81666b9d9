/*
 * Builds and posts the app's status-bar notifications through the system NotificationManager, and
 * cancels them by id. The channel-based show methods share one sequence: wrap the caller's Intent
 * in a PendingIntent, register the shared channel "my_channel_id_01" on Android O and later, fill
 * a NotificationCompat.Builder, and post under one of the id fields or, for the two-button
 * request, under an id parsed from acid. A post under a fixed id replaces whatever is showing with
 * that id, which is how NotifCancelALL and NotifCancel find them later. Per-instance state is the
 * cached manager field and the message-count map behind the inbox summary.
 */
package rus.ama.taxiclient.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.text.Html

import androidx.collection.ArrayMap
import androidx.core.app.NotificationCompat

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import rus.ama.taxiclient.R

/**
 * Every method reads resources and NOTIFICATION_SERVICE through mCtx, so the Context must be able
 * to supply both.
 */
class MyNotificationManager(private val mCtx: Context) {
    /**
     * Filled lazily by NotifCancelALL and NotifCancel only; the show methods fetch their own local
     * manager and never touch this field.
     */
    internal var notificationManager: NotificationManager? = null
    /**
     * These ids are public mutable vars read at call time, so changing one moves both where later
     * notifications are posted and what NotifCancelALL cancels.
     */
    var ID_BIG_NOTIFICATION = 234
    var ID_SMALL_NOTIFICATION = 235
    var ID_NOTIFICATION = 415
    var ID_NOTIFICATION_BL = 789
    /**
     * Not in NotifCancelALL's list, so the notification posted here stays until NotifCancel is
     * called with this id.
     */
    var ID_NOTIFICATION_enable = 1234

    /**
     * Maps a message text to how many times showSmallNotification has received it; it lives on the
     * instance, so a new MyNotificationManager starts counting from empty and NotifCancelALL does
     * not reset it.
     */
    var notifMap = ArrayMap<String, Int?>()

    /**
     * Cancelling an id with nothing showing has no effect, so this can be called at any time;
     * notifications posted under an acid-derived id or ID_NOTIFICATION_enable need NotifCancel
     * instead.
     */
    fun NotifCancelALL() {
        if (notificationManager==null) notificationManager = mCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager!!.cancel(ID_BIG_NOTIFICATION)
        notificationManager!!.cancel(ID_SMALL_NOTIFICATION)
        notificationManager!!.cancel(ID_NOTIFICATION)
        notificationManager!!.cancel(ID_NOTIFICATION_BL)
    }

    /**
     * Posts an ongoing notification with auto-cancel off, so tapping it opens the intent's
     * activity but leaves it in place until ID_NOTIFICATION_enable is cancelled.
     */
    fun showNotification_enable(title: String, message: String, intent: Intent) {
        // PendingIntents with the same request code and filter-equal Intents are one object;
        // FLAG_UPDATE_CURRENT makes the latest call's extras replace the earlier ones.
        val pendingIntent = PendingIntent.getActivity(mCtx, ID_SMALL_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT)


        val notificationManager = mCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_MAX
            // Registering an existing channel id again does not change its importance, lights or
            // vibration after first creation; it updates only name and description, so the
            // description ends up as the latest title.
            val mChannel = NotificationChannel("my_channel_id_01", mCtx.getString(R.string.app_name), importance)
            mChannel.description = title
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            // Pattern in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
            mChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            mChannel.enableVibration(true)
            notificationManager.createNotificationChannel(mChannel)
        }
        builder = NotificationCompat.Builder(mCtx, "my_channel_id_01")

        builder.setAutoCancel(false)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_name)
                .setTicker(title)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setLargeIcon(BitmapFactory.decodeResource(mCtx.resources, R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true)
        // Sound, vibration and lights defaults are applied only when getisZvuk() returns false; on
        // O and later the channel settings govern these instead.
        if (!settings(mCtx).getisZvuk())
            builder.setDefaults(Notification.DEFAULT_ALL)


        notificationManager.notify(ID_NOTIFICATION_enable, builder.build())

    }

    /**
     * Posts a request with two buttons. Below O both buttons fire the caller's broadcasts; on O
     * and later the yes button fires newIntent instead, while no still fires noReceive.
     */
    fun showSmallNotificationWithBut(title: String, message: String, acid: String, yesReceive: Intent, noReceive: Intent, info: String) {
        var pendingYesIntent: PendingIntent
        val pendingNoIntent: PendingIntent

        // Explicit Intent for NotificationReceiverO carrying the "YES_ACTION" action, used only in
        // the O-and-later branch.
        val newIntent = Intent(mCtx, NotificationReceiverO::class.java)
        newIntent.setAction("YES_ACTION")

        // Only the two extras are copied into newIntent.
        val jsnStringData = yesReceive.getStringExtra("jsnStringData")
        val ava = yesReceive.getStringExtra("ava")
        newIntent.putExtra("jsnStringData", jsnStringData)
        newIntent.putExtra("ava", ava)

        // Created for every version; on O and later pendingYesIntent is overwritten inside the
        // channel branch before any button uses it.
        pendingYesIntent = PendingIntent.getBroadcast(mCtx, ID_SMALL_NOTIFICATION, yesReceive, PendingIntent.FLAG_UPDATE_CURRENT)
        pendingNoIntent = PendingIntent.getBroadcast(mCtx, ID_SMALL_NOTIFICATION, noReceive, PendingIntent.FLAG_UPDATE_CURRENT)


        val notificationManager = mCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder: NotificationCompat.Builder
        var action1: NotificationCompat.Action? = null
        var action2: NotificationCompat.Action? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_MAX
            val mChannel = NotificationChannel("my_channel_id_01", mCtx.getString(R.string.app_name), importance)
            mChannel.description = title
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            mChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            mChannel.enableVibration(true)
            notificationManager.createNotificationChannel(mChannel)
            // On Android O+ the "yes" action is delivered through NotificationReceiverO
            pendingYesIntent = PendingIntent.getBroadcast(mCtx, ID_SMALL_NOTIFICATION, newIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        }
        // Built after the version branch so that action1 takes whichever yes PendingIntent is
        // current at this point.
        action1 = NotificationCompat.Action.Builder(R.drawable.ic_menu_yes, "разрешить", pendingYesIntent).build()
        action2 = NotificationCompat.Action.Builder(R.drawable.ic_menu_no, "отклонить", pendingNoIntent).build()
        builder = NotificationCompat.Builder(mCtx, "my_channel_id_01")

        // No content intent is set, so tapping the body launches nothing and the buttons are the
        // only response; DEFAULT_ALL is applied here regardless of getisZvuk().
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_name)
                .setTicker(title)
                .setPriority(Notification.PRIORITY_MAX)
                .setLargeIcon(BitmapFactory.decodeResource(mCtx.resources, R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                .setContentInfo(info)
        // Both branches attach the same icons, labels and PendingIntents; the O branch passes the
        // prebuilt Action objects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.addAction(action1)
            builder.addAction(action2)

        } else {
            builder.addAction(R.drawable.ic_menu_yes, "разрешить", pendingYesIntent)
            builder.addAction(R.drawable.ic_menu_no, "отклонить", pendingNoIntent)
        }


        // The id comes from acid, so requests with different acid values show side by side and a
        // repeated acid replaces its own; Integer.valueOf throws NumberFormatException if acid is
        // not a decimal integer, before anything is posted. NotifCancel(acid.toInt()) removes it.
        notificationManager.notify(Integer.valueOf(acid), builder.build())
    }

    /**
     * Downloads the picture synchronously via getBitmapFromURL before posting, so the caller must
     * not be on the main thread and waits for the whole download.
     */
    fun showBigNotification(title: String, message: String, url: String, actionid: String, intent: Intent) {
        val pendingIntent = PendingIntent.getActivity(mCtx, ID_BIG_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT)


        val notificationManager = mCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_MAX
            val mChannel = NotificationChannel("my_channel_id_01", mCtx.getString(R.string.app_name), importance)
            mChannel.description = title
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            mChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            mChannel.enableVibration(true)
            notificationManager.createNotificationChannel(mChannel)
        }

        val bigPictureStyle = NotificationCompat.BigPictureStyle()
        bigPictureStyle.setBigContentTitle(title)
        // Html.fromHtml strips markup for the expanded summary, while setContentText below
        // receives the raw message.
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString())
        // On a failed download or undecodable bytes this receives null and the notification is
        // posted without a picture.
        bigPictureStyle.bigPicture(getBitmapFromURL(url))

        builder = NotificationCompat.Builder(mCtx, "my_channel_id_01")

        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_name)
                .setTicker(title)
                .setStyle(bigPictureStyle)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setLargeIcon(BitmapFactory.decodeResource(mCtx.resources, R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                .setContentInfo("Info")

        // ID_BIG_NOTIFICATION means each big notification replaces the previous one, and
        // NotifCancelALL removes it.
        notificationManager.notify(ID_BIG_NOTIFICATION, builder.build())
    }

    /**
     * Same big-picture layout as showBigNotification, but built without a channel id or priority
     * and with the default notification sound set directly; it posts under ID_BIG_NOTIFICATION
     * too, so the two methods replace each other's notification.
     */
    fun showBigNotificationNoChannel(title: String, message: String, url: String, actionid: String, intent: Intent) {
        val pendingIntent = PendingIntent.getActivity(mCtx, ID_BIG_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT)


        val bigPictureStyle = NotificationCompat.BigPictureStyle()
        bigPictureStyle.setBigContentTitle(title)
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString())
        bigPictureStyle.bigPicture(getBitmapFromURL(url))

        val notification = NotificationCompat.Builder(mCtx)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setTicker(title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(title).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

                .setStyle(bigPictureStyle)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(BitmapFactory.decodeResource(mCtx.resources, R.mipmap.ic_launcher))
                .setContentText(message)
                .build()

        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

        val notificationManager = mCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(ID_BIG_NOTIFICATION, notification)


    }

    /**
     * Removes whatever notification is showing under idNotif, including ones posted under an
     * acid-derived id; an id with nothing showing is ignored.
     */
    fun NotifCancel(idNotif: Int) {
        if (notificationManager==null) notificationManager = mCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager!!.cancel(idNotif)
    }


    /**
     * Same builder setup as showSmallNotification with content info added and no inbox summary; it
     * posts under the fixed ID_NOTIFICATION_BL, so each call replaces the previous one.
     */
    fun showSmallNotification_getzapros(title: String, message: String, acid: String, intent: Intent, info: String) {
        val pendingIntent = PendingIntent.getActivity(mCtx, ID_SMALL_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT)


        val notificationManager = mCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_MAX
            val mChannel = NotificationChannel("my_channel_id_01", mCtx.getString(R.string.app_name), importance)
            mChannel.description = title
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            mChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            mChannel.enableVibration(true)
            notificationManager.createNotificationChannel(mChannel)
        }
        builder = NotificationCompat.Builder(mCtx, "my_channel_id_01")


        builder.setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_name)
                .setTicker(title)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setLargeIcon(BitmapFactory.decodeResource(mCtx.resources, R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                .setContentInfo(info)




        if (!settings(mCtx).getisZvuk())
            builder.setDefaults(Notification.DEFAULT_ALL)



        notificationManager.notify(ID_NOTIFICATION_BL, builder.build())
    }

    /**
     * Posts under ID_NOTIFICATION, so every call updates a single notification whose expanded
     * inbox view lists each distinct message with its count so far.
     */
    fun showSmallNotification(title: String, message: String, intent: Intent, info: String) {
        val pendingIntent = PendingIntent.getActivity(mCtx, ID_SMALL_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT)


        val notificationManager = mCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_MAX
            val mChannel = NotificationChannel("my_channel_id_01", mCtx.getString(R.string.app_name), importance)
            mChannel.description = title
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            mChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            mChannel.enableVibration(true)
            notificationManager.createNotificationChannel(mChannel)
        }
        builder = NotificationCompat.Builder(mCtx, "my_channel_id_01")


        builder.setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_name)
                .setTicker(title)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setLargeIcon(BitmapFactory.decodeResource(mCtx.resources, R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)

        if (!settings(mCtx).getisZvuk())
            builder.setDefaults(Notification.DEFAULT_ALL)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val inBoxStyle = NotificationCompat.InboxStyle()

            inBoxStyle.setBigContentTitle(mCtx.getString(R.string.app_name))
            // Keeps at most five sources: a new one replaces an existing entry
            if (notifMap.size >= 5) {
                // A new message with five entries already present evicts the entry at the last
                // index, which in ArrayMap's hash-sorted order is not necessarily the oldest; the
                // size therefore stays at five.
                if (notifMap[message] == null) {
                    notifMap.remove(notifMap.keyAt(notifMap.size - 1))
                    notifMap.put(message, 1)
                } else {
                    // A repeated message only bumps its count, so no entry is evicted even when
                    // the map is full.
                    val prev = notifMap[message]
                    notifMap.put(message, if (prev != null) prev + 1 else null)
                }
            } else if (notifMap[message] == null) {
                notifMap.put(message, 1)
            } else {
                val prev = notifMap[message]
                notifMap.put(message, if (prev != null) prev + 1 else null)
            }
            // Example: messages "A", "B", "A" give A→2 and B→1, so the lines read "A(2)" and
            // "B(1)" in the map's order, sum becomes 3 and the summary reads "Новых: 3 от 2
            // ист-ов".
            var sum = 0
            for (i in 0 until notifMap.size)
                inBoxStyle.addLine(notifMap.keyAt(i) + "(" + notifMap.valueAt(i) + ")")

            // Every value stored above starts at 1 and is only incremented, so none is null here.
            for (inte in notifMap.values) {
                sum = sum + inte!!
            }

            inBoxStyle.setSummaryText("Новых: " + sum + " от " + notifMap.size + " ист-ов")
            builder.setStyle(inBoxStyle)
        }

        notificationManager.notify(ID_NOTIFICATION, builder.build())
    }

    /**
     * Plain variant without a channel id, priority or style, playing the default notification
     * sound; it posts under ID_SMALL_NOTIFICATION, which NotifCancelALL cancels.
     */
    fun showSmallNotificationNoChannel(title: String, message: String, acid: String, intent: Intent) {
        val pendingIntent = PendingIntent.getActivity(mCtx, ID_SMALL_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT)


        val notification = NotificationCompat.Builder(mCtx)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setTicker(title)
                .setWhen(0)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(title).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(BitmapFactory.decodeResource(mCtx.resources, R.mipmap.ic_launcher))
                .setContentText(message)
                .build()

        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

        val notificationManager = mCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(ID_SMALL_NOTIFICATION, notification)
    }

    //The method will return Bitmap from an image URL
    private fun getBitmapFromURL(strURL: String): Bitmap? {
        // MalformedURLException is an IOException, so a bad URL string also ends in the catch and
        // returns null, like a failed connection or read.
        try {
            val url = URL(strURL)
            // strURL must be an http or https URL for this cast to succeed.
            val connection = url.openConnection() as HttpURLConnection
            connection.setDoInput(true)
            connection.connect()
            val input = connection.inputStream
            // decodeStream returns null if the bytes are not a decodable image. The stream is
            // closed either way, which frees the connection.
            return input.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

    }

    companion object {

        public var notifications = ArrayList<String>()
        public var notifMap = ArrayMap<String, Int?>()

    }

}
