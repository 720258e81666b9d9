/*
 * Registers a phone number by SMS code in two steps through Volley POST requests. The number
 * button takes exactly 10 characters and sends them with ANDROID_ID and the stored device token,
 * then locks itself for 30 seconds behind a visible countdown. The code button takes exactly 4
 * characters and sends them with ANDROID_ID for checking. A reply whose "message" is "1" swaps the
 * container to frgmnt_zakaz and marks the app as activated. The shared fields (ctx, set, ut) are
 * set in onCreateView, so the request methods and showHidemll must not run before it.
 */
package rus.ama.smskod.frgmnts

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.text.Html
import android.text.util.Linkify
import android.util.Log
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

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.gc.materialdesign.views.ButtonRectangle
import com.google.android.material.textfield.TextInputEditText

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

import rus.ama.smskod.utils.EndPoints
import rus.ama.taxiclient.MainActivity
import rus.ama.taxiclient.R
import rus.ama.taxiclient.utils.MyNotificationManager
import rus.ama.taxiclient.utils.MyVolley
import rus.ama.taxiclient.utils.SharedPrefManager
import rus.ama.taxiclient.utils.settings
import rus.ama.taxiclient.utils.utils

/**
 * The suppression covers deprecated calls used below, such as Html.fromHtml(String) and
 * fragmentManager.
 */
@Suppress("DEPRECATION")
class frgmnt_reg : Fragment() {
    /**
     * These lateinit fields are assigned in onCreateView, and reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var set: settings
    internal lateinit var ut: utils
    internal lateinit var act: AppCompatActivity
    val tag_sendKodToServer = "sendKodToServer"
    val tag_checkKodToServer = "checkKodToServer"
    lateinit var fm: FragmentManager
    lateinit var et_num: TextInputEditText
    lateinit var et_kod: TextInputEditText
    internal var str = ""
    internal lateinit var ctx: Context
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.frgmnt_reg, container, false)
        // The !! throws if the fragment is not attached to a context.
        ctx= context!!
        ut= utils(ctx)
        set = settings(ctx)
        act = (activity as AppCompatActivity)
        val notifManager = MyNotificationManager(ctx)
        // Each time the view is built, the notification map is emptied and all notifications are
        // cancelled.
        notifManager.notifMap.clear()//очищення
        notifManager.NotifCancelALL()
        fm = fragmentManager!!


        val llhelp = rootView.findViewById<LinearLayout>(R.id.frgmnt_reg_ll_help)
        val tvhelp=rootView.findViewById<TextView>(R.id.frgmnt_reg_tv_help)
        val bt_num=rootView.findViewById<ButtonRectangle>(R.id.frgmnt_reg_ok_num)
        val bt_kod=rootView.findViewById<ButtonRectangle>(R.id.frgmnt_reg_ok_kod)
        val povtor=rootView.findViewById<TextView>(R.id.frgmnt_reg_tv_povtor)
        et_num = rootView.findViewById(R.id.frgmnt_reg_et_num)
        et_kod = rootView.findViewById(R.id.frgmnt_reg_et_kod)
        // Prefills the field with the number saved by setPnum on the last send, or with whatever
        // getPnum returns when none was saved.
        et_num.setText(set.getPnum())
        // The help panel starts hidden, and showHidemll toggles it from the menu.
        llhelp.visibility= View.GONE

        tvhelp.linksClickable = true
        tvhelp.autoLinkMask = Linkify.WEB_URLS
        val text = ctx.getString(R.string.frgmnt_reg_help)
        tvhelp.text = (Html.fromHtml(text))
        bt_num.setOnClickListener {
            // Only exactly 10 characters pass, so 9 digits, for example, shows the error instead.
            if (et_num.length() > 0 && et_num.length() == 10) {
                val itnum = et_num.getText().toString()
                set.setPnum(itnum)
                // The button stays disabled until the timer's onFinish re-enables it, which blocks
                // repeat sends during the countdown.
                bt_num.isEnabled=false
                // block resending the number for 30 seconds
                object : CountDownTimer(30000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Integer division truncates, so 29400 ms remaining shows " 29".
                        val s = " " + millisUntilFinished / 1000
                        povtor.text = s
                    }
                    override fun onFinish() {
                        povtor.text = ""
                        bt_num.isEnabled=true
                    }
                }.start()
                val smstext = et_num.getText().toString()
                // ANDROID_ID is sent in both requests as the "andid" field.
                val andr_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID)
                sendKodToServer(smstext, andr_id)
            } else
                et_num.setError("укажите номер")
        }
        bt_kod.setOnClickListener {
            // Only exactly 4 characters are accepted as a code.
            if (et_kod.length() > 0 && et_kod.length() == 4) {
                val smstext = et_kod.getText().toString()
                val andr_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID)
                checkKodToServer(smstext, andr_id)
            } else
                et_kod.setError("укажите код")
        }
        return rootView
    }

    /**
     * Posts the entered code and device id to URL_tc_ChechKod and acts on the JSON "message" field
     * of the reply.
     */
    fun checkKodToServer(kod: String, andr_id: String) {
        Log.e("kod", andr_id)
        val stringRequest = object : StringRequest(Request.Method.POST, EndPoints.URL_tc_ChechKod,
                Response.Listener<String> { response ->
                    Log.e("URL_tc_ChechKod", EndPoints.URL_tc_ChechKod)
                    try {
                        val jsonObject = JSONObject(response)
                        val msg = jsonObject.getString("message")
                        // Any message other than "1" shows a retry toast, while a non-JSON reply
                        // or a missing "message" key throws JSONException, which is only printed,
                        // with no toast.
                        if (msg == "1") {
                            // The stored number is cleared and the activation flag is set to 0
                            // before the screen swap, then to 1 after it, with the menu items
                            // hidden and then shown around the transaction.
                            set.setPnum("")
                            set.setActivate(0)
                            MainActivity.showhideItemMenu(false)
                            MainActivity.fragmentClass = frgmnt_zakaz::class.java
                            val fragment = MainActivity.fragmentClass.newInstance() as Fragment
                            // If the fragment is detached when the reply arrives, the safe-call
                            // chain skips the transaction, but the settings, menu and title calls
                            // after it still run.
                            fragmentManager?.beginTransaction()?.replace(R.id.container, fragment)?.commit()
                            MainActivity.showhideItemMenu(true)
                            set.setActivate(1)
                            MainActivity.setABtitle("Заказ")
                        }
                        else ut.custToast("повторите попытку",false )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },

                Response.ErrorListener {
                    // Any network or HTTP error shows the oErr_set string as a toast.
                    ut.custToast(ctx.getString(R.string.oErr_set), true) }) {
            // Volley sends these pairs as the form-encoded POST body.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["smskod"] = kod
                params["andid"] = andr_id
                return params
            }
        }
        // The tag lets the queue cancel this request by the same name.
        MyVolley.getInstance(ctx).addToRequestQueue(stringRequest, tag_checkKodToServer)
    }

    /**
     * Posts the number, device id and device token to URL_REGKod, and the server's reply is only
     * parsed, never used.
     */
    fun sendKodToServer(pnum: String, andr_id: String) {
        // If no token is stored, token!! in getParams throws when Volley builds the request body.
        val token = SharedPrefManager.getInstance(ctx).deviceToken
        Log.e("pnum", pnum + andr_id)
        val stringRequest = object : StringRequest(Request.Method.POST, EndPoints.URL_REGKod,
                Response.Listener<String> { response ->
                    Log.e("URL_REGKod", EndPoints.URL_REGKod)
                    try {
                        JSONObject(response)

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },

                Response.ErrorListener {
                    ut.custToast(ctx.getString(R.string.oErr_set), true) }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["pnum"] = pnum
                params["andid"] = andr_id
                params["token"] = token!!
                return params
            }
        }
        MyVolley.getInstance(ctx).addToRequestQueue(stringRequest, tag_sendKodToServer)
    }
    /**
     * Toggles the help panel with a slide animation, starting the animation before changing
     * visibility. A panel that is INVISIBLE matches neither branch and is left unchanged.
     */
    internal fun showHidemll(){
        val slideDown = AnimationUtils.loadAnimation(ctx, R.anim.slide_popup_down)
        val slideUp = AnimationUtils.loadAnimation(ctx, R.anim.slide_popup_up)
        if(requireView().findViewById<LinearLayout>(R.id.frgmnt_reg_ll_help).visibility==View.VISIBLE) {
            requireView().findViewById<LinearLayout>(R.id.frgmnt_reg_ll_help).startAnimation(slideDown)
            requireView().findViewById<LinearLayout>(R.id.frgmnt_reg_ll_help).visibility=View.GONE
        }
        else if(requireView().findViewById<LinearLayout>(R.id.frgmnt_reg_ll_help).visibility==View.GONE){
            requireView().findViewById<LinearLayout>(R.id.frgmnt_reg_ll_help).startAnimation(slideUp)
            requireView().findViewById<LinearLayout>(R.id.frgmnt_reg_ll_help).visibility=View.VISIBLE
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Both the inflater and the menu are assumed non-null here.
        inflater!!.inflate(R.menu.menu_frgmnt_reg, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home item is consumed with no action, the help item toggles the panel, and any other
        // item goes to the superclass.
        when (item!!.itemId) {
            android.R.id.home -> {
                 }
            R.id.menu_frgmnt_reg_help -> showHidemll()
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }



    /**
     * Nothing is cancelled on pause, so the countdown and any queued requests keep running.
     */
    override fun onPause() {
        super.onPause()
    }



}
