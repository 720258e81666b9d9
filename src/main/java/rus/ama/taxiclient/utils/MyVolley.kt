/*
 * Keeps one Volley RequestQueue for the process, built from the application context. getInstance
 * creates MyVolley on the first call and returns the same object after that. Callers add requests
 * under a tag, and CanceldQueue cancels every request that carries that tag.
 */
package rus.ama.taxiclient.utils

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Одна очередь Volley на всё приложение.
 */
class MyVolley private constructor(ctx: Context) {
    private val queue: RequestQueue = Volley.newRequestQueue(ctx.applicationContext)

    fun <T> addToRequestQueue(req: Request<T>, tag: String) {
        req.tag = tag
        queue.add(req)
    }

    fun CanceldQueue(tag: String) = queue.cancelAll(tag)

    companion object {
        private var mInstance: MyVolley? = null

        @Synchronized
        fun getInstance(context: Context): MyVolley {
            if (mInstance == null) mInstance = MyVolley(context)
            return mInstance!!
        }
    }
}
