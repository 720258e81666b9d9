/*
 * Shows an "about" screen: it reads the installed app's version name, builds an HTML text from
 * string resources with that version inserted, and makes its links tappable. The button opens a
 * dialog whose scrollable, code-built content shows library licences from another HTML string. The
 * context is captured in onCreateView before anything else uses it.
 */
package rus.ama.smskod.frgmnts

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.gc.materialdesign.views.ButtonRectangle

import rus.ama.taxiclient.R
import rus.ama.taxiclient.utils.utils

class frgmnt_ab : Fragment() {
    var ctx: Context?=null//Контекс фрагмента
    var ut: utils?=null//класс с полезностями
    /**
     * Stays "0.0" if the package lookup throws NameNotFoundException, because the catch only
     * prints the stack trace.
     */
    internal var version:String="0.0" //Версия программы
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frgmnt_ab, container, false)
        val button_po=view.findViewById<ButtonRectangle>(R.id.ab_button_po)
        ctx = context//Создаём контекст в фрагменте
        ut = utils(ctx!!)//класс с полезностями
        // Flags 0 ask only for basic package info about this app's own package name, which is
        // enough to get versionName.
        try{val packageInfo = ctx?.packageManager!!.getPackageInfo(ctx?.packageName, 0)
            version= packageInfo.versionName}//Узнаем версию приложения
        catch (e: PackageManager.NameNotFoundException){ e.printStackTrace()}//Для узнавания версии проги

        // Parts are joined in this order: app label string, a quoted app name, "v. ", the version,
        // then the frgmnt_ab HTML, with no space after the version; with versionName "1.2" the
        // middle reads ` "Name" v. 1.2`.
        view.findViewById<TextView>(R.id.fr_abid).text = Html.fromHtml(ctx?.getString(R.string.mFrgmnt_ab_app)+ " \""+getString(R.string.app_name)+"\" "+"v. "+version+getString(R.string.frgmnt_ab))
        // Without LinkMovementMethod, anchors produced by Html.fromHtml are drawn but do not
        // respond to taps.
        view.findViewById<TextView>(R.id.fr_abid).movementMethod = LinkMovementMethod.getInstance()
        button_po.setOnClickListener {//Показать лицензии библиотек
                // The views are built inside the listener, so each click gets a new ScrollView and
                // its children for its own dialog.
                val scroll = ScrollView(context)//Создаём ScrollView
                scroll.layoutParams= LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)//Параметры создасться вью
                val mll=LinearLayout(context)      //Создадим linear layout
                mll.layoutParams= LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)//Параметры создасться вью
                mll.setBackgroundColor(Color.TRANSPARENT)
                scroll.setBackgroundColor(Color.TRANSPARENT)
                    val tv = TextView(context)//Создадим TextView
                    tv.setBackgroundColor(Color.TRANSPARENT)
                    tv.linksClickable=true
                    // These padding values are raw pixels, not dp.
                    tv.setPadding(15,15,15,15)
                    // The mask must be set before the text, because TextView applies autoLink when
                    // setText runs.
                    tv.autoLinkMask= Linkify.WEB_URLS
                    tv.text = Html.fromHtml(context?.getString(R.string.licenses_lib)) //Установим тескт в виджет
                    mll.addView(tv)
                scroll.addView(mll)
                // context!! throws if the fragment is detached when the button is clicked.
                val alert_dialog = AlertDialog.Builder(context!!) //Конструктор диалога с лицензиями
                alert_dialog.setTitle(context?.getString(R.string.lictrtprt))                    //Заголовок диалога
                    .setView(scroll)
                    .show()
        }
        return view
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
}
