/*
 * Handles FCM data messages, but only while the settings object's isEnable is true. It rebuilds
 * the helpers ctx, ut and set from applicationContext on each message, then takes the nested
 * FCMdata object from the data payload. It reads title and message from that object through
 * utils.parseJsonData. Parse failures are logged and not rethrown.
 */
package rus.ama.taxiclient.utils

import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONException
import org.json.JSONObject

/**
Service that handles actions related to FCM messages, like onMessageReceived()
which is called when a message has been received by FCM.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "MyFirebaseMsgService"
    var ut: utils? = null
    internal var ctx: Context? = null
    internal var message = ""
    internal var title: String = ""
    internal var jsnStringData: String = ""
    internal var mNotificationManager: MyNotificationManager? = null
    internal var intent: Intent? = null
    internal var set: settings? = null

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        ctx = applicationContext
        ut = utils(ctx!!)
        set = settings(ctx!!)

        if (set!!.isEnable) {
            if (remoteMessage.data.isNotEmpty()) {
                Log.e(TAG, "jsnStringData: " + remoteMessage.data.toString())
                try {
                    val jsn= remoteMessage.data.toString()
                    // The data map is turned into a string and parsed as JSON, and it must contain
                    // an FCMdata key holding an object; if not, a JSONException is raised and
                    // caught below.
                    jsnStringData = JSONObject(jsn).getJSONObject("FCMdata").toString()
                    title = ut!!.parseJsonData(jsnStringData, "title")
                    remoteMessage.let {
                        this.message = ut!!.parseJsonData(jsnStringData, "message")


                        Log.e(this.javaClass.name, jsnStringData)
                        }
                        // This runs only if both parseJsonData calls returned without throwing.
                        mNotificationManager = MyNotificationManager(ctx!!)

                } catch (e: JSONException) {
                    // JSON errors get their own log line, and any other exception is logged by the
                    // next catch, so a bad payload only leaves log output.
                    Log.e(TAG, "Json Exception: " + e.message)
                } catch (e: Exception) {
                    Log.e(TAG, "Exception: " + e.message)
                }
            }
        } else {
            Log.e(TAG, "jsnStringData: запрет на определение в настройках")
        }

    }

    private fun sendPushNotification() {

    }


}
