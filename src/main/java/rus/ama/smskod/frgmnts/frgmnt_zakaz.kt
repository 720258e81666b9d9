/*
 * Builds a two-address trip form that estimates a fare. Each address field sends its text to an
 * HTTP endpoint once it reaches three characters. The reply fills three lists kept at the same
 * indexes: display name, full address and a "lat;lon" string. Picking a suggestion or typing a
 * house number sets that address's latitude and longitude strings. trySumm turns the two
 * coordinate pairs into a distance, a time and a price, using the per-kilometre rate from the
 * toolbar spinner plus checkbox surcharges, and writes the result to one TextView. The confirm
 * button works only while all four text fields are non-empty.
 */
package rus.ama.smskod.frgmnts

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.textfield.TextInputEditText

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

import rus.ama.smskod.utils.EndPoints
import rus.ama.taxiclient.MainActivity
import rus.ama.taxiclient.R
import rus.ama.taxiclient.utils.MyNotificationManager
import rus.ama.taxiclient.utils.MyVolley
import rus.ama.taxiclient.utils.settings
import rus.ama.taxiclient.utils.utils

/**
 * Views are bound in onCreateView, so the lateinit view fields must not be read before it runs;
 * textwatcher1 and textwatcher2 are built during construction but touch views only when text
 * changes.
 */
class frgmnt_zakaz : Fragment() {

    /**
     * Receives the distance, minutes and price text written by trySumm.
     */
    lateinit var tvn: TextView
    lateinit var sp: Spinner
    lateinit var et_ul1: AppCompatAutoCompleteTextView
    lateinit var et_ul1_dom: TextInputEditText
    lateinit var et_ul2: AppCompatAutoCompleteTextView
    lateinit var et_ul2_dom: TextInputEditText
    /**
     * Replaced by a new adapter on every successful suggestion response, so a held reference can
     * go stale.
     */
    internal lateinit var adapterAuto: ArrayAdapter<String>
    lateinit var but2: com.gc.materialdesign.views.ButtonRectangle
    internal lateinit var ctx: Context
    internal lateinit var ut: utils
    internal lateinit var set: settings
    internal var str = ""
    /**
     * These three lists always grow and clear together in getAutoComplete, so index i in each
     * describes the same suggestion.
     */
    internal var resultAuto: MutableList<String> = ArrayList()
    internal var resultAutoAddr: MutableList<String> = ArrayList()
    internal var resultLoc: MutableList<String> = ArrayList()
    /**
     * Kept as strings and parsed with toFloat in trySumm; they stay empty until a suggestion is
     * picked or a geocode match is found for that address.
     */
    var ul1_lat = ""
    var ul1_lon = ""
    var ul2_lat = ""
    var ul2_lon = ""
    internal lateinit var act: AppCompatActivity
    lateinit var fm: FragmentManager
    /**
     * Per-kilometre multiplier; it is 1 until the toolbar spinner reports a selection, which sets
     * 15, 21.5 or 25.1.
     */
    var koefrub = 1f
    /**
     * Flat surcharges set by the three checkboxes (30, 30 and 20) and added to the rounded fare in
     * trySumm.
     */
    var dop_dk = 0
    var dop_an = 0
    var dop_bag = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked, so the rate spinner and the panel toggle would not appear.
        setHasOptionsMenu(true)
        MainActivity.closeFab(true)
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.frgmnt_zakaz, container, false)
        val ll_par = view.findViewById<LinearLayout>(R.id.frgmnt_zak_ll_par)
        // The extra-options panel starts hidden; showHidemll only handles the VISIBLE and GONE
        // states.
        ll_par.setVisibility(View.GONE)
        ctx = context!!

        ut = utils(ctx)
        set = settings(ctx)
        act = activity as AppCompatActivity
        MyNotificationManager(ctx).apply {
            notifMap.clear()
            NotifCancelALL()
        }
        fm = fragmentManager!!
        tvn = view.findViewById<TextView>(R.id.dhis_tv_null)
        adapterAuto =
                ArrayAdapter(activity as Context, android.R.layout.simple_list_item_1, resultAuto)
        // Geocoding state shared by both house-number fields
        var latitude = 0.0
        var longitude = 0.0
        var geocodeMatches: List<Address>? = null
        adapterAuto.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        et_ul1 = view.findViewById<AppCompatAutoCompleteTextView>(R.id.frgmnt_zakaz_et_ul1)
        et_ul2 = view.findViewById<AppCompatAutoCompleteTextView>(R.id.frgmnt_zakaz_et_ul2)
        // Matches the length check in textwatcher1 and textwatcher2, so the dropdown opens at the
        // same length at which a server query starts.
        et_ul1.threshold = 3
        et_ul2.threshold = 3

        val cb = view.findViewById<CheckBox>(R.id.frgmnt_zakaz_cb_kreslo)
        val cb_bag = view.findViewById<CheckBox>(R.id.frgmnt_zakaz_cb_bagaz)
        val cb_an = view.findViewById<CheckBox>(R.id.frgmnt_zakaz_cb_animal)
        // Each checkbox recomputes the estimate at once, so the shown price follows the boxes even
        // before the button is pressed.
        cb.setOnCheckedChangeListener { buttonView, isChecked ->
            dop_dk = if (isChecked) 30 else 0
            trySumm()
        }
        cb_bag.setOnCheckedChangeListener { buttonView, isChecked ->
            dop_bag = if (isChecked) 20 else 0
            trySumm()
        }
        cb_an.setOnCheckedChangeListener { buttonView, isChecked ->
            dop_an = if (isChecked) 30 else 0
            trySumm()
        }
        // Both fields start on one shared adapter; getAutoComplete later gives only the field that
        // asked its own fresh adapter.
        et_ul1.setAdapter<ArrayAdapter<String>>(adapterAuto)
        et_ul2.setAdapter<ArrayAdapter<String>>(adapterAuto)
        et_ul1.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selectedItem = parent.getItemAtPosition(position) as String
                // position counts only the entries the typed text leaves shown, so the picked name
                // is looked up in resultAuto. getAutoComplete fills all three lists in the same
                // loop, so that index is valid in resultLoc and resultAutoAddr too.
                val pos = resultAuto.indexOf(selectedItem)
                // resultLoc entries are built as "lat;lon", so index 0 of the split is latitude
                // and index 1 is longitude.
                ul1_lat = resultLoc[pos].split(";")[0]
                ul1_lon = resultLoc[pos].split(";")[1]
                et_ul1.setText(resultAutoAddr[pos])
            }
        })

        et_ul2.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selectedItem = parent.getItemAtPosition(position) as String
                // setText below re-runs textwatcher2, which queues a new query for the full
                // address; that response arrives later, so resultLoc still matches the list pos
                // was found in.
                val pos = resultAuto.indexOf(selectedItem)
                et_ul2.setText(resultAutoAddr[pos])
                ul2_lat = resultLoc[pos].split(";")[0]
                ul2_lon = resultLoc[pos].split(";")[1]

            }
        })
        et_ul1_dom = view.findViewById<TextInputEditText>(R.id.frgmnt_zakaz_et_ul1_dom)
        et_ul2_dom = view.findViewById<TextInputEditText>(R.id.frgmnt_zakaz_et_ul2_dom)
        but2 = view.findViewById<com.gc.materialdesign.views.ButtonRectangle>(R.id.frgmnt_zak_ok_2)
        // Enabled only by the text watchers, once both address fields and both _dom fields hold
        // text.
        but2.setEnabled(false)
        et_ul1_dom.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // Geocoding runs only when both the address text and the typed house number are
                // non-empty.
                if (et_ul1.length() > 0 && editable.toString().length > 0) {
                    try {
                        // Asks for at most one result for "address,number"; an IOException is
                        // treated as no match.
                        geocodeMatches = Geocoder(ctx).getFromLocationName(et_ul1.text.toString() + "," + editable.toString(), 1)
                    } catch (ex: IOException) {
                        geocodeMatches = null
                        ex.printStackTrace()
                    }

                    // With no match, the earlier coordinates for this address stay in place; a
                    // match overwrites any set by a dropdown pick.
                    if (geocodeMatches != null && geocodeMatches!!.size > 0) {
                        latitude = geocodeMatches!![0].latitude
                        longitude = geocodeMatches!![0].longitude
                        Log.e("geocodeMatches", "" + latitude + " , " + longitude)
                        ul1_lat = latitude.toString()
                        ul1_lon = longitude.toString()
                    }
                }
                // The same four-field rule is repeated in every watcher, so the button state is
                // right whichever field changed last.
                if (et_ul1.text.toString().length > 0 && et_ul2.text.toString().length > 0 && et_ul1_dom.text.toString().length > 0 && et_ul2_dom.text.toString().length > 0)
                    but2.setEnabled(true) else
                    but2.setEnabled(false)
            }
        })

        et_ul2_dom.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // Same flow as the first _dom watcher, but it reads both values from the views and
                // writes ul2_lat and ul2_lon.
                if (et_ul2.length() > 0 && et_ul2_dom.length() > 0) {
                    try {
                        geocodeMatches = Geocoder(ctx).getFromLocationName(et_ul2.text.toString() + "," + et_ul2_dom.text.toString(), 1)
                    } catch (ex: IOException) {
                        geocodeMatches = null
                        ex.printStackTrace()
                    }

                    if (geocodeMatches != null && geocodeMatches!!.size > 0) {
                        latitude = geocodeMatches!![0].latitude
                        longitude = geocodeMatches!![0].longitude
                        Log.e("geocodeMatches", "" + latitude + " , " + longitude)
                        ul2_lat = latitude.toString()
                        ul2_lon = longitude.toString()
                    }
                }
                if (et_ul1.text.toString().length > 0 && et_ul2.text.toString().length > 0 && et_ul1_dom.text.toString().length > 0 && et_ul2_dom.text.toString().length > 0)
                    but2.setEnabled(true) else
                    but2.setEnabled(false)
            }
        })
        // Pressing the button only recomputes the estimate from the current coordinates.
        but2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                trySumm()
            }
        })

        // The watchers are properties, not inline objects, so showPopupText can remove these same
        // instances.
        et_ul1.addTextChangedListener(textwatcher1)
        et_ul2.addTextChangedListener(textwatcher2)
        return view
    }

    /**
     * Gives an autocomplete field an end-side clear icon while it has text; tapping on that icon
     * empties the field.
     */
    fun setupClearButtonWithActionAc(clearButton: AppCompatAutoCompleteTextView) {

        clearButton.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {

                // Resource id 0 means no drawable, so the icon disappears when the text is empty.
                val clearIcon = if (s != null && s.length > 0) R.drawable.ic_close_black_24dp else 0

                clearButton.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, clearIcon, 0)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {}
        })

        clearButton.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                if (event.action == MotionEvent.ACTION_UP) {
                    // A release counts as a tap on the icon when rawX is at or past the field's
                    // right edge minus its right compound padding, the strip the end drawable
                    // occupies.
                    if (event.rawX >= (clearButton.right - clearButton
                            .compoundPaddingRight)) {

                        clearButton.setText("")
                        // Returning true consumes the release, so the tap that clears the field is
                        // not also handled as a normal touch.
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * Same clear-icon behaviour as setupClearButtonWithActionAc, for TextInputEditText fields.
     */
    fun setupClearButtonWithAction(clearButton: TextInputEditText) {

        clearButton.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {

                val clearIcon = if (s != null && s.length > 0) R.drawable.ic_close_black_24dp else 0

                clearButton.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, clearIcon, 0)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {}
        })

        clearButton.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                if (event.action == MotionEvent.ACTION_UP) {
                    if (event.rawX >= (clearButton.right - clearButton
                            .compoundPaddingRight)
                    ) {

                        clearButton.setText("")
                        return true
                    }
                }
                return false
            }
        })
    }
    /**
     * While any coordinate string is still empty or unparsable, toFloat throws and the empty catch
     * leaves the previous text in tvn unchanged.
     */
    fun trySumm() {
        try {
            val l = meterDistanceBetweenPoints(ul1_lat.toFloat(), ul1_lon.toFloat(), ul2_lat.toFloat(), ul2_lon.toFloat())
            val r = "$ul1_lat, $ul1_lon\n $ul2_lat, $ul2_lon \n $l метров \n "
            val km = (l / 1000)
            // Example: l = 5000 m gives km = 5.0, and at rate 15 rub = 75; at rate 21.5 it is
            // 107.5, truncated to 107.
            val rub = (km * koefrub).toInt()
            Log.e("proezd", r + ((rub)) + " рублей за проезд")
            // Time assumes 500 m per minute, truncated: 5000 m gives 10 minutes and 499 m gives 0.
            val ttm = (l / 500).toInt()
            // Surcharges are added after truncation, so 75 with two boxes checked, adding 30 and
            // 20, shows 125.
            tvn.setText("" + ((l.toInt())) + " метров \n " + ttm + " минут \n " + ((rub + dop_dk + dop_bag + dop_an)) + " рублей за проезд")
        } catch (ex: java.lang.Exception) {

        }
    }


    /**
     * Starts a suggestion query for the first address field and re-checks the button rule on every
     * edit.
     */
    val textwatcher1: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            charSequence: CharSequence?,
            i: Int,
            i1: Int,
            i2: Int
        ) {
        }

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        }

        override fun afterTextChanged(editable: Editable?) {
            // Shorter text sends no request, and the previous suggestions stay in the lists.
            if (editable.toString().length >= 3) {
                getAutoComplete(1, editable.toString())

            }
            if (et_ul1.text.toString().length > 0 && et_ul2.text.toString().length > 0 && et_ul1_dom.text.toString().length > 0 && et_ul2_dom.text.toString().length > 0)
                but2.setEnabled(true) else
                but2.setEnabled(false)
        }
    }


    val textwatcher2: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            charSequence: CharSequence?,
            i: Int,
            i1: Int,
            i2: Int
        ) {
        }

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        }

        override fun afterTextChanged(editable: Editable?) {
            if (editable.toString().length >= 3) {
                getAutoComplete(2, editable.toString())

            }
            if (et_ul1.text.toString().length > 0 && et_ul2.text.toString().length > 0 && et_ul1_dom.text.toString().length > 0 && et_ul2_dom.text.toString().length > 0)
                but2.setEnabled(true) else
                but2.setEnabled(false)
        }
    }

    /**
     * et_ulid picks which field receives the new adapter: 1 for the first field, any other value
     * for the second.
     */
    internal fun getAutoComplete(et_ulid: Int, str: String) {
        // Uses the same tag the new request is queued under at the end of this method, so both
        // calls refer to one group of requests.
        MyVolley.getInstance(ctx).CanceldQueue(tag_autocomplete)
        val stringRequest = object : StringRequest(Request.Method.POST, EndPoints.URL_tc_getAddr,
            Response.Listener { response ->
                Log.e("URL_tc_getAddr", EndPoints.URL_tc_getAddr)
                try {
                    val json = JSONObject(response)
                    Log.e("addrs", json.getBoolean("error").toString() + "")
                    // A reply with error true leaves the lists and the adapters untouched.
                    if (!json.getBoolean("error")) {
                        try {
                            // Clearing before the loop keeps the three lists at equal length,
                            // which the index lookups in the item-click listeners rely on.
                            resultAuto.clear()
                            resultAutoAddr.clear()
                            resultLoc.clear()
                            adapterAuto.notifyDataSetChanged()
                        } catch (ex: Exception) {
                        }

                        val jarr = json.getJSONArray("addrs")
                        Log.e("addrs", jarr.length().toString() + "")

                        if (jarr.length() > 0)
                            for (j in 0 until jarr.length()) {
                                val jzak = jarr.getJSONObject(j)
                                val id = jzak.getString("id")
                                val path = jzak.getString("path")
                                val name = jzak.getString("name")
                                val addr = jzak.getString("addr")
                                // These values are discarded, but getString still throws
                                // JSONException if a key is missing; that ends the loop and skips
                                // the adapter swap, leaving only the entries already added.
                                jzak.getString("okato")
                                jzak.getString("oktmo")
                                jzak.getString("postcode")
                                jzak.getString("domnums")
                                val lat = jzak.getString("lat")
                                val lon = jzak.getString("lon")
                                jzak.getString("zone")
                                jzak.getString("dat")
                                Log.e("запрос", id + "#" + path + "#" + name)
                                resultAuto.add(name)
                                resultAutoAddr.add(addr)
                                // Stored as "lat;lon" so the click listeners can split on ';' into
                                // two strings.
                                resultLoc.add("$lat;$lon")
                            }
                        // The new adapter wraps the same resultAuto list the old adapter was built
                        // on.
                        adapterAuto = ArrayAdapter(
                            ctx,
                            android.R.layout.simple_list_item_1,
                            resultAuto
                        )
                        if (et_ulid == 1) {
                            et_ul1.setAdapter<ArrayAdapter<String>>(adapterAuto)
                        } else {
                            et_ul2.setAdapter<ArrayAdapter<String>>(adapterAuto)
                        }

                    }

                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            }, Response.ErrorListener { e ->
                ut.custToast(ctx.getString(R.string.oErr_set), true)
            }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()

                // str here is this method's parameter, which shadows the fragment field of the
                // same name, so the typed text is sent under the key "nam".
                params["nam"] = str
                return params
            }
        }
        // Volley delivers the response or the error later through the listeners above, not during
        // this call.
        MyVolley.getInstance(ctx).addToRequestQueue(stringRequest, tag_autocomplete)

    }
    /**
     * Puts a spinner into a toolbar action view; choosing an item sets the per-kilometre rate and
     * recomputes the estimate.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.menu_frgmnt_zak, menu)
        val adapter = ArrayAdapter(
            activity as Context,
            android.R.layout.simple_list_item_1, resources.getStringArray(R.array.zak_ddl)
        )

        // The cast fails if the menu resource lacks menu_frgmnt_zak_ddl or its action view is not
        // a Spinner.
        val item = menu?.findItem(R.id.menu_frgmnt_zak_ddl) as MenuItem
        val spinner = item.actionView as Spinner
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setAdapter(adapter)
        spinner.setSelection(0)
        Log.e("proezd", "ddl")
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Position 0 gives 15 per km, position 1 gives 21.5, and any later position gives
                // 25.1.
                when (pos) {
                    0 -> koefrub = 15.0f
                    1 -> koefrub = 21.5f
                    else -> koefrub = 25.1f
                }
                trySumm()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                Log.e("proezd", "onNothingSelected")
            }
        }
    }
    /**
     * Inputs are in degrees, and the result is the great-circle distance in metres on a sphere,
     * from the spherical law of cosines.
     */
    fun meterDistanceBetweenPoints(
        lat_a: Float,
        lng_a: Float,
        lat_b: Float,
        lng_b: Float
    ): Double {
        // Degrees per radian, so dividing by it converts degrees to radians.
        val pk = (180f / Math.PI).toFloat()

        val a1 = (lat_a / pk).toDouble()
        val a2 = (lng_a / pk).toDouble()
        val b1 = (lat_b / pk).toDouble()
        val b2 = (lng_b / pk).toDouble()
        // t1 + t2 equals cos(a1)·cos(b1)·cos(a2 − b2), and adding t3 = sin(a1)·sin(b1) gives the
        // cosine of the central angle.
        val t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2)
        val t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2)
        val t3 = Math.sin(a1) * Math.sin(b1)
        // tt is the central angle in radians. Example: (0,0) to (0,1) gives cos = cos(1°), so tt ≈
        // 0.017453.
        val tt = Math.acos(t1 + t2 + t3)
        // Radius of 6,366,000 m; the example above gives about 111,108 m.
        return 6366000 * tt
    }

    /**
     * Slides the options panel out if it is shown, or in if it is gone; any other visibility state
     * does nothing.
     */
    internal fun showHidemll() {


        val slideUp = AnimationUtils.loadAnimation(ctx, R.anim.slide_popup_up)
        val slideDown = AnimationUtils.loadAnimation(ctx, R.anim.slide_popup_down)

        val ll_par = requireView().findViewById<LinearLayout>(R.id.frgmnt_zak_ll_par)
        // The animation starts before the visibility change, so the slide plays on the view as it
        // is hidden or revealed.
        if (ll_par.getVisibility() == View.VISIBLE) {
            requireView().findViewById<LinearLayout>(R.id.frgmnt_zak_ll_par).startAnimation(slideDown)
            requireView().findViewById<LinearLayout>(R.id.frgmnt_zak_ll_par).setVisibility(View.GONE)

        } else if (ll_par.getVisibility() == View.GONE) {
            requireView().findViewById<LinearLayout>(R.id.frgmnt_zak_ll_par).startAnimation(slideUp)
            requireView().findViewById<LinearLayout>(R.id.frgmnt_zak_ll_par).setVisibility(View.VISIBLE)
        }
    }

    /**
     * Returns true for the two items handled here; everything else is passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var b = false
        when (item!!.itemId) {
            R.id.menu_frgmnt_zak_dop -> {
                showHidemll()
                b = true
            }

            // Consumed with no further action in this fragment.
            android.R.id.home // нажатие на кнопку назад
            -> b = true
            else -> b = super.onOptionsItemSelected(item)
        }
        return b
    }

    override fun onPause() {
        super.onPause()
    }


    /**
     * Shared by the cancel call and addToRequestQueue in getAutoComplete, so a new query replaces
     * any still pending.
     */
    val tag_autocomplete = "getAutoComplete"
    var strQuery: String = ""

    /**
     * Shows the adapter's items in a focusable popup anchored under the first field when idView is
     * 1, otherwise under the second.
     */
    fun showPopupText(app: AppCompatActivity, idView: Int,
                      adapter: ArrayAdapter<String>) {
        val popupWindow = PopupWindow(app)
        popupWindow.setAnimationStyle(R.style.dialog_animation_addslovoFU)
        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.frgmnt_zakaz_lv, null)
        val listView = popupView.findViewById<ListView>(R.id.fr_zakaz_lv)
        popupWindow.setBackgroundDrawable(ctx.resources.getDrawable(R.drawable.nulldr))
        listView.adapter = adapter

        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val selectedItem = parent.getItemAtPosition(position) as String
                // The field's suggestion watcher is removed before setText, so putting the chosen
                // text into the field does not start another server query.
                if (idView == 1) {
                    et_ul1.removeTextChangedListener(textwatcher1)
                    et_ul1.setText(selectedItem)
                } else {
                    et_ul2.removeTextChangedListener(textwatcher2)
                    et_ul2.setText(selectedItem)
                }
            }
        }
        // Focusable lets the popup take touch and key input, so it can be dismissed by tapping
        // outside it.
        popupWindow.isFocusable = true
        popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.contentView = popupView
        if (idView == 1)
           popupWindow.showAsDropDown(et_ul1) else
            popupWindow.showAsDropDown(et_ul2)
    }
}
