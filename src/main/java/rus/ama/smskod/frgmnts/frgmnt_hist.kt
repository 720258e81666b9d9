/*
 * Shows a history screen: creating the view clears the notification map and cancels all
 * notifications, hides the empty label and the SMS list, and fills a help text from an HTML
 * resource. onCreate turns on the options menu, and choosing its help item calls showHidemll,
 * which slides the help panel in or out. The lateinit fields are set only in onCreateView, so
 * showHidemll and the menu handlers must run after the view exists, or reading a field throws
 * UninitializedPropertyAccessException.
 */
package rus.ama.smskod.frgmnts

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import rus.ama.taxiclient.R
import rus.ama.taxiclient.utils.MyNotificationManager
import rus.ama.taxiclient.utils.settings
import rus.ama.taxiclient.utils.utils

class frgmnt_hist : Fragment() {
    lateinit var fm:FragmentManager//FragmentManager фрагмента
    internal lateinit var ctx: Context//Контекст нашего фрагемента
    internal lateinit var set: settings//Класс для быстрой работы с шарПреференс
    internal lateinit var ut: utils//класс с полезностями
    /**
     * Label for the empty state; it is set to GONE when the view is created.
     */
    lateinit var tvn: TextView//Надпись NULL
    internal lateinit var act: AppCompatActivity//экземпляр активти для ActionBar
    internal var str=""

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState)
        // Without setHasOptionsMenu(true), onCreateOptionsMenu is never called and the menu does
        // not appear.
        this.setHasOptionsMenu(true)}//ЧТОБЫ ПОЯВИЛОСЬ МЕНЮ

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? {
        val view = inflater.inflate(R.layout.frgmnt_hist, container, false)
        // context!! throws if the fragment is not attached yet.
        ctx=context!!//Создаём контекст в фрагменте
        ut= utils(ctx)
        set= settings(ctx)
        // Throws ClassCastException if the host activity is not an AppCompatActivity.
        act=activity as AppCompatActivity//Для ActionBar
        //Закрыть уведомления
        val nm= MyNotificationManager(ctx)
        nm.notifMap.clear()//Удалить из лонг спарс арррея
        nm.NotifCancelALL()//Отменить все уведомления

        // fragmentManager!! throws if the fragment has no manager at this point.
        fm = fragmentManager!!
        val mll_sms=view.findViewById<LinearLayout>(R.id.frgmnt_hist_mll_sms)
        tvn=view.findViewById(R.id.dhis_tv_null)
        val tv=view.findViewById<TextView>(R.id.popup_ma_help)

        // The empty label and the SMS list both start hidden.
        tvn.visibility=View.GONE
        mll_sms.visibility=View.GONE

        tv.linksClickable = true
        // The mask is set before the text is assigned, so plain URLs in the help string are linked
        // when setText runs.
        tv.autoLinkMask=Linkify.WEB_URLS
        tv.text= Html.fromHtml(ctx.getString(R.string.frgmnt_hist_help))

        return view
    }






    /**
     * Toggles the help panel. When it is VISIBLE, it plays the down slide and becomes GONE; when
     * it is GONE, it plays the up slide and becomes VISIBLE. When it is INVISIBLE, neither branch
     * matches and nothing changes. view!! throws if it is called while the fragment has no view.
     */
    internal fun showHidemll(){
        val animDown = AnimationUtils.loadAnimation(ctx, R.anim.slide_popup_down)
        val animUp = AnimationUtils.loadAnimation(ctx, R.anim.slide_popup_up)
        when{
            view!!.findViewById<LinearLayout>(R.id.popup_ma_help_mll).visibility==View.VISIBLE-> {//Если открыта
                view!!.findViewById<LinearLayout>(R.id.popup_ma_help_mll).startAnimation(animDown)
                view!!.findViewById<LinearLayout>(R.id.popup_ma_help_mll).visibility=View.GONE
            }
            view!!.findViewById<LinearLayout>(R.id.popup_ma_help_mll).visibility==View.GONE-> {//если закрыта
                view!!.findViewById<LinearLayout>(R.id.popup_ma_help_mll).startAnimation(animUp)
                view!!.findViewById<LinearLayout>(R.id.popup_ma_help_mll).visibility=View.VISIBLE
            }
        }
    }

    /**
     * Suppresses lint's RestrictedApi warning on this override.
     */
    @SuppressLint("RestrictedApi")
    //Вешаем меню
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.menu_frgmnt_hist, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // item!! throws on a null item. The home and delete ids fall through to return true, so
        // they are reported as handled. Any other id returns whatever super decides.
        when (item!!.itemId) { //Press the button back
            android.R.id.home -> {
            }
            R.id.menu_frgmnt_hist_help -> {//СПРАВКА
                // Each tap on the help item flips the panel, so a second tap hides it again.
                showHidemll()
            }
            R.id.menu_frgmnt_hist_delet -> {

            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }



    override fun onPause() {
        super.onPause()
    }
}
