/*
 * Shows a modal two-step phone registration dialog and sends each step to the server. In the first
 * step a 10-digit number is posted with the device's ANDROID_ID and the stored device token. A
 * server "message" of "1" or "2" hides the number field and shows the 4-digit code field. The same
 * OK button then posts the code with the ANDROID_ID, and a reply of "1" dismisses the dialog.
 * Since the two request methods touch dialogpre, et and et_kod, showdialog must run first.
 */
package rus.ama.taxiclient.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.gc.materialdesign.views.ButtonRectangle
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONException
import org.json.JSONObject
import rus.ama.smskod.utils.EndPoints
import rus.ama.taxiclient.MainActivity
import rus.ama.taxiclient.R
import rus.ama.taxiclient.utils.MyVolley
import rus.ama.taxiclient.utils.SharedPrefManager
import rus.ama.taxiclient.utils.utils

/**
 * The Context builds the dialog, reads ANDROID_ID and reaches the request queue; through
 * getInstance it is the first Context ever passed.
 */
class dialogreg(val ctx: Context) {
    /**
     * Assigned only in showdialog, so the request callbacks depend on that call having happened.
     */
    lateinit var dialogpre: Dialog
    /**
     * Number field; its visibility, paired with et_kod's, selects which step the OK button runs.
     */
    lateinit var et: TextInputEditText
    lateinit var et_kod: TextInputEditText

    /**
     * Each call builds a new Dialog and rebinds both fields, replacing any earlier references.
     */
    fun showdialog() {
        dialogpre = Dialog(this.ctx)
        // no title bar
        dialogpre.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialogpre.setContentView(R.layout.dial_reg)
        dialogpre.window!!.decorView.setBackgroundColor(Color.TRANSPARENT)
        dialogpre.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back and outside touches are disabled, so the cancel button or a correct code are the
        // only ways the dialog closes.
        dialogpre.setCancelable(false)
        dialogpre.window!!.setGravity(Gravity.CENTER)
        dialogpre.setCanceledOnTouchOutside(false)
        val otmena: ButtonRectangle = dialogpre.findViewById(R.id.das_ib_otmena)
        val zakaz: ButtonRectangle = dialogpre.findViewById(R.id.das_ib_ok)
        this.et = dialogpre.findViewById(R.id.das_et)
        this.et_kod = dialogpre.findViewById(R.id.das_et_kod)
        otmena.setOnClickListener {
            dialogpre.dismiss()
            MainActivity.fin()
        }
        zakaz.setOnClickListener {
            var s: String
            var android_id: String
            // Whatever visibility the layout starts with decides the first step; if both fields
            // are visible or both gone, the click does nothing.
            if (et.visibility == View.VISIBLE && et_kod.visibility == View.GONE) {
                // Only an exact length of 10 passes, e.g. 9 digits sets the field error and sends
                // nothing.
                if (et.length() > 0 && et.length() == 10) {
                    s =  et.text.toString()
                    android_id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
                    sendKodToServer(s, android_id)
                } else {
                    et.error = "укажите номер"
                }
            } else if (et_kod.visibility == View.VISIBLE && et.visibility == View.GONE) {
                // Exactly 4 characters are required before the code is checked.
                if (et_kod.length() > 0 && et_kod.length() == 4) {
                    s =  et_kod.text.toString()
                    android_id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
                    checkKodToServer(s, android_id)
                } else {
                    et_kod.error = "укажите код"
                }
            }
        }
        // Dims what lies behind the dialog to half strength.
        val wmlp = dialogpre.window!!.attributes
        wmlp.dimAmount = 0.5f
        dialogpre.window!!.attributes.windowAnimations = R.style.dialog_animation_addslovoFU
        // Writing the attributes back applies the dim amount and animation to the window.
        dialogpre.window!!.attributes = wmlp
        dialogpre.show()
    }

     /**
      * Posts the entered code and ANDROID_ID; Volley delivers the reply to the listener below.
      */
     fun checkKodToServer(kod: String, andr_id: String) {
        val utils = utils(this.ctx)
        Log.e("kod",kod+andr_id)
        val strRequest = object : StringRequest(
            Method.POST,
            EndPoints.URL_tc_ChechKod,
            Response.Listener { s ->
                Log.e("URL_tc_ChechKod", EndPoints.URL_tc_ChechKod)
                try {
                    val jsonObject = JSONObject(s)
                    // A "message" of "1" counts as a correct code and closes the dialog; any other
                    // value counts as wrong and leaves it open.
                    if(jsonObject.getString("message")=="1"){
                        Snackbar.make(MainActivity.fab, "Код верный", Snackbar.LENGTH_LONG).setAction("Action", null).show()
                        dialogpre.dismiss()
                    } else {
                        Snackbar.make(MainActivity.fab, "Код НЕверный", Snackbar.LENGTH_LONG).setAction("Action", null).show()  }
                    // After either snackbar, the raw "message" value is also shown as a toast.
                    utils.custToast(jsonObject.getString("message"),false)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A body that isn't JSON or lacks "message" lands here and leaves the dialog
                    // open.
                    utils.custToast(ctx.getString(R.string.oErr_set), true)
                }
            }, Response.ErrorListener {
                    // Network and HTTP failures only show a snackbar; the fields and dialog stay
                    // as they were.
                    e-> Snackbar.make(MainActivity.fab, "нет тырнета " + e.message, Snackbar.LENGTH_LONG).setAction("Action", null).show()
            }) {

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["smskod"] = kod
                params["andid"] = andr_id
                return params
            }
        }
        // The app's one request queue, as the screens use.
        MyVolley.getInstance(ctx).addToRequestQueue(strRequest, "checkKodToServer")
    }

    /**
     * Posts the phone number with ANDROID_ID and the device token, then switches the visible field
     * based on the reply.
     */
    fun sendKodToServer(pnum: String, andr_id: String) {
        val utils = utils(this.ctx)
        // The token is read once, when the request is built, not when it is sent.
        val token = SharedPrefManager.getInstance(ctx).deviceToken
        Log.e("pnum",pnum+andr_id)
        val strRequest = object : StringRequest(
            Method.POST,
            EndPoints.URL_REGKod,
            Response.Listener { s ->
                Log.e("URL_REGKod", EndPoints.URL_REGKod)
                try {
                    val jsonObject = JSONObject(s)
                    val message = jsonObject.getString("message")
                    // For example "2" moves to the code step, while "0" shows the number field
                    // again so the user can re-enter it.
                    if (message=="1" || message=="2"){
                        et.visibility = View.GONE
                        et_kod.visibility = View.VISIBLE
                    } else {
                        et.visibility = View.VISIBLE
                        et_kod.visibility = View.GONE
                    }
                    utils.custToast(jsonObject.getString("message"),false)
                } catch (e: JSONException) {
                    // A parse failure is only logged; neither field changes.
                    e.printStackTrace()
                }
            }, Response.ErrorListener {
                    e-> Snackbar.make(MainActivity.fab, "нет тырнета " + e.message, Snackbar.LENGTH_LONG).setAction("Action", null).show()
            }) {

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["pnum"] = pnum
                params["andid"] = andr_id
                params["token"] = token!!
                return params
            }
        }
        MyVolley.getInstance(ctx).addToRequestQueue(strRequest, "sendKodToServer")
    }

    companion object {
        private var mInstance: dialogreg? = null

        /**
         * Synchronized so that two first callers can't create two instances.
         */
        @Synchronized
        fun getInstance(context: Context): dialogreg {
            // Later calls ignore their context and return the instance built from the first one.
            if (mInstance == null) {
                mInstance = dialogreg(context)
            }
            return mInstance!!
        }
    }
}
