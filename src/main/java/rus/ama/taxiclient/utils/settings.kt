/*
 * Reads and writes app settings in the private "settings" preferences. The setters use apply, so
 * later reads see the value before it reaches disk. Unset values read as: activate 0, pnum "",
 * isEnable and isZvuk true, isKSO false.
 */
package rus.ama.taxiclient.utils

import android.content.Context

/**
 * Настройки приложения в SharedPreferences.
 */
class settings(ctx: Context) {
    private val sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Не гасить экран */
    fun getisKSO(): Boolean = sp.getBoolean("isKSO", false)

    fun setActivate(a: Int) = sp.edit().putInt("activate", a).apply()
    fun isActivate(): Int = sp.getInt("activate", 0)

    fun setPnum(pnum: String) = sp.edit().putString("pnum", pnum).apply()
    fun getPnum(): String = sp.getString("pnum", "") ?: ""

    /** Разрешено разбирать данные push-сообщений */
    val isEnable: Boolean get() = sp.getBoolean("isEnable", true)

    fun getisZvuk(): Boolean = sp.getBoolean("isZvuk", true)
}
