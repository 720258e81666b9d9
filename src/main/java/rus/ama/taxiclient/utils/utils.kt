/*
 * Wraps common Android helpers around one Context: toasts, a share chooser, a connectivity check,
 * URL encoding and reading one JSON field.
 */
package rus.ama.taxiclient.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Toast
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Полезности: тосты, «поделиться», проверка сети, кодирование строк и разбор JSON.
 */
class utils(private val ctx: Context) {

    fun custToast(text: String, long: Boolean) {
        Toast.makeText(ctx, text, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /** Открывает выбор приложения для отправки text; newTask запускает выбор из ctx в новой задаче. */
    fun sharetext(act: Activity, ctx: Context, title: String, text: String, newTask: Boolean) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(send, title)
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, which is
        // why newTask exists; otherwise the given Activity starts the chooser.
        if (newTask) ctx.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        else act.startActivity(chooser)
    }

    fun isNetworkConnected(): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns false when activeNetworkInfo is null, because null == true is false.
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * Uses form encoding, so "a b&c" becomes "a+b%26c".
     */
    fun encodeSTR(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Throws JSONException on malformed JSON or a missing key; a number value comes back as text,
     * so {"n":5} gives "5".
     */
    fun parseJsonData(json: String, key: String): String = JSONObject(json).getString(key)
}
