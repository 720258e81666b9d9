/*
 * Receives broadcasts. For the YES_ACTION action only, it logs the jsnStringData extra; the
 * concatenation logs "null" when that extra is missing.
 */
package rus.ama.taxiclient.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Принимает нажатие «разрешить» в уведомлении (действие YES_ACTION).
 */
class NotificationReceiverO : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "YES_ACTION")
            Log.e("NotificationReceiverO", "" + intent.getStringExtra("jsnStringData"))
    }
}
