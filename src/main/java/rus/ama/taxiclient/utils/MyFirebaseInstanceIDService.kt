/*
 * Receives Firebase Cloud Messaging callbacks. New registration tokens are saved through
 * SharedPrefManager, and each incoming message is shown as a local notification. On Android 8.0
 * and later, the high-importance channel is registered before every notification, because the
 * builder posts to that channel id. Every message reuses one notification id, so a new message
 * replaces the one already on screen instead of stacking.
 */
package rus.ama.taxiclient.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import rus.ama.taxiclient.R

class MyFirebaseInstanceIDService : FirebaseMessagingService() {

    private val TAG = "MyFirebaseIIDService"

    /**
     * FCM calls this when the registration token is first issued or rotated, and the token is
     * passed straight to storeToken.
     */
    override fun onNewToken(refreshedToken: String) {
        Log.e(TAG, "Refreshed token")
        storeToken(refreshedToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A data-only message carries no notification payload; it is still shown, with no text.
        Log.e(TAG, "onMessageReceived: " + remoteMessage.notification?.toString())

        val nm = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Registering an existing channel id again keeps any settings the user has changed, so
        // doing this on every message does not reset the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "Nilesh_channel",
                "Your Notifications",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "Description"
            channel.enableLights(true)
            channel.lightColor = Color.RED
            // Values alternate between off and on durations in milliseconds: no delay, vibrate
            // 1000 ms, pause 500 ms, then vibrate 1000 ms.
            channel.vibrationPattern = longArrayOf(
                0,
                1000,
                500,
                1000
            )
            channel.enableVibration(true)
            nm.createNotificationChannel(channel)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.getNotificationChannel("Nilesh_channel").canBypassDnd()
        }
        // This id must match the channel registered above; below Android 8.0 the id is ignored.
        val builder = NotificationCompat.Builder(this, "Nilesh_channel")
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(this, R.color.colorAccent))
            .setContentTitle(getString(R.string.app_name))
            .setContentText(remoteMessage.notification?.body)
            .setDefaults(Notification.DEFAULT_ALL)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.ic_launcher_background)
            .setAutoCancel(true)
        // Because the id is fixed at 1000, each notification overwrites the previous one.
        nm.notify(1000, builder.build())

    }
    private fun storeToken(token: String) {
        //saving the token on shared preferences
        SharedPrefManager.getInstance(applicationContext).saveDeviceToken(token)
    }
}
