/*
 * Shows a progress dialog at startup, registers this device with the server and then hands off to
 * MainActivity. onCreate checks the network and passes the device model and ANDROID_ID to
 * sendTokenToServer, or closes with a toast when offline. sendTokenToServer takes the stored
 * Firebase token and posts name, id and token through the shared Volley queue. On a reply it can
 * parse, it starts MainActivity with the parsed number as the extrstr extra. Each failure path
 * dismisses the dialog, finishes the activity and shows the oErr_set message.
 */
package rus.ama.taxiclient

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.firebase.iid.FirebaseInstanceId
import org.json.JSONException
import org.json.JSONObject
import rus.ama.smskod.utils.EndPoints
import rus.ama.taxiclient.dialogs.dialogprogress_
import rus.ama.taxiclient.utils.MyVolley
import rus.ama.taxiclient.utils.SharedPrefManager
import rus.ama.taxiclient.utils.utils

class SplashActivity : AppCompatActivity() {

    /**
     * Set to this activity in onCreate; the Intent and the MyVolley call in the request path use
     * it.
     */
    lateinit var ctx :Context
    lateinit var ut  : utils
    /**
     * Tag under which the registration request is queued.
     */
    val tag_sendTokenToServer = "sendTokenToServer"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ctx = this

        ut  = utils(this)

        // Запрашиваем токен устройства
        val mFirebaseInstanceId = FirebaseInstanceId.getInstance()
        // This first request only logs receipt; the token itself is not kept here.
        mFirebaseInstanceId.getInstanceId().addOnSuccessListener { instanceIdResult ->
            Log.d("FMS_TOKEN", "token received")
        }


        // Регистрация устройства на сервере
        if (ut.isNetworkConnected()) {
            val dev_name : String = Build.MODEL
            val android_id : String = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
            sendTokenToServer(dev_name, android_id)
        } else {
            ut.custToast(getString(R.string.mapAct_err_notnet), true)
            this.finish()
        }

    }


    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Returning true with nothing added leaves the options menu empty.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()

    }


    /**
     * Регистрирует устройство на сервере: отправляет имя, android_id и токен.
     * @param name
     * @param andr_id
     */
    internal fun sendTokenToServer(name  :String, andr_id  :String ) {
        val dlg = dialogprogress_( this)
        dlg.setMessage("Ждите...")
        dlg.show()
        dlg.setCancelable(true)
        dlg.setCanceledOnTouchOutside(true)

        // Starts from the token saved in SharedPreferences; the listener below may replace it
        // later.
        var token:String? = SharedPrefManager.getInstance(applicationContext).deviceToken


        // The listener runs asynchronously after this call returns, so the null check below sees
        // the stored value, while getParams reads whatever token holds when Volley builds the
        // request body.
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener(this) { instanceIdResult ->
                token = instanceIdResult.token
                Log.e("newToken", "token updated")
        }
        // Проверка на существование полученного токена в SharedPreferences

        if (token == null) {
            dlg.dismiss()
            ut.custToast("Перезапустите приложение...", true)
            return
        }

        val stringRequest = object : StringRequest(Request.Method.POST, EndPoints.URL_REGISTER_DEVICE,
            Response.Listener<String> { response ->
                Log.e("URL_REGISTER_DEVICE", EndPoints.URL_REGISTER_DEVICE)
                dlg.dismiss()

                // The outer catch covers a reply that is not a JSON object; a missing message key
                // or non-numeric text lands in the inner catch.
                try {
                    val obj = JSONObject(response)
                    try {
                        val str_pass = obj.getString("message")
                        Log.e("Splshres", str_pass)

                        // The server's "message" must be an integer string. "12" gives 12, while
                        // "", "0" or "-3" give 0. Non-numeric text throws NumberFormatException,
                        // which the inner catch handles as a failed request: the splash closes
                        // with the connection error, and MainActivity is not started.
                        val extrstr = if (str_pass.length > 0 && Integer.valueOf(str_pass) > 0) Integer.valueOf(str_pass) else 0
                        val intent = Intent(ctx, MainActivity::class.java)
                        intent.putExtra("extrstr", extrstr)
                        startActivity(intent)
                        finish()
                    } catch (e1: Exception) {
                        dlg.dismiss()
                        this.finish()
                        ut.custToast(getString(R.string.oErr_set), true)
                    }

                } catch (e: JSONException) {
                    dlg.dismiss()
                    e.printStackTrace()
                    this.finish()
                    ut.custToast(getString(R.string.oErr_set), true)
                }


            },

            Response.ErrorListener { error ->
                dlg.dismiss()
                this.finish()
                ut.custToast(getString(R.string.oErr_set), true)
            }) {

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()

                params.put("name", ut.encodeSTR(name))
                params.put("andid", andr_id)
                // The not-null assertion relies on the null check made before the request was
                // queued.
                params.put("token", token!!)

                return params
            }
        }
        MyVolley.getInstance(ctx).addToRequestQueue(stringRequest, tag_sendTokenToServer)
    }
}
