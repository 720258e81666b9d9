/*
 * Stores the push token in the private "fcm" preferences under "token". saveDeviceToken writes
 * synchronously and returns whether the write succeeded, and deviceToken is null until then.
 */
package rus.ama.taxiclient.utils

import android.content.Context

/**
 * Хранит push-токен устройства.
 */
class SharedPrefManager private constructor(ctx: Context) {
    private val sp = ctx.getSharedPreferences("fcm", Context.MODE_PRIVATE)

    val deviceToken: String? get() = sp.getString("token", null)

    fun saveDeviceToken(token: String): Boolean = sp.edit().putString("token", token).commit()

    companion object {
        fun getInstance(context: Context) = SharedPrefManager(context.applicationContext)
    }
}
