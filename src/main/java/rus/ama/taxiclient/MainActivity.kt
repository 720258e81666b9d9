/*
 * Hosts a navigation drawer and swaps content fragments into R.id.container, choosing each one by
 * setting fragmentClass and creating it by reflection. The companion object holds static
 * references to this activity, its toolbar, FAB and navigation view, so other code can call
 * closeFab, setABtitle, fin and showhideItemMenu; these need onCreate to have run first. onCreate
 * picks the first fragment from the "extrstr" intent extra and stores an activation flag in
 * settings. That flag then decides FAB visibility during navigation. The quit item posts the
 * device's Android id to the server through Volley and resets local settings at once.
 */
package rus.ama.taxiclient

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import org.json.JSONException
import org.json.JSONObject
import rus.ama.smskod.frgmnts.frgmnt_ab
import rus.ama.smskod.frgmnts.frgmnt_help
import rus.ama.smskod.frgmnts.frgmnt_hist
import rus.ama.smskod.frgmnts.frgmnt_reg
import rus.ama.smskod.frgmnts.frgmnt_zakaz
import rus.ama.smskod.utils.EndPoints
import rus.ama.taxiclient.utils.MyVolley
import rus.ama.taxiclient.utils.settings
import rus.ama.taxiclient.utils.utils

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Both are built from the application context in onCreate and are used by the navigation
     * handler and quitFromSrv, so touching them earlier throws.
     */
    lateinit var ut: utils
    lateinit var set : settings


    /**
     * Shared by the FAB click, onCreate and the navigation handler; if newInstance throws, the
     * earlier instance is left here and gets replaced into the container again.
     */
    var fragment: Fragment? = null


    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mDrawerToggle: ActionBarDrawerToggle
    var mActivityTitle: String = ""

    companion object {
        /**
         * Tag attached to the quit request when it is queued in MyVolley.
         */
        val tag_quitFromSrv = "quitFromSrv"


        /**
         * These statics are overwritten by each new MainActivity in onCreate, so they always point
         * at the most recently created instance.
         */
        var toolbar: Toolbar? = null
        lateinit var fab: FloatingActionButton
        lateinit var ctx: Context
        lateinit var act: AppCompatActivity
        /**
         * Set by each branch before reflective creation; branches that leave it unchanged recreate
         * the previous fragment class.
         */
        lateinit var fragmentClass: Class<*>
        var LLset: CoordinatorLayout? = null

        lateinit var navigationView: NavigationView

        /**
         * true hides the FAB with INVISIBLE, which keeps its layout space; false shows it.
         */
        @SuppressLint("RestrictedApi")
        fun closeFab(b: Boolean) {
            if (b) fab.visibility = View.INVISIBLE
            else fab.visibility = View.VISIBLE
        }


        /**
         * The !! throws if act has no support action bar, which onCreate sets through
         * setSupportActionBar.
         */
        fun setABtitle(tit: String) {
            act.supportActionBar!!.title = tit
        }


        fun fin() {
            act.finish()

        }


        /**
         * true gives the activated menu (nav_zakaz, nav_hist and nav_quit shown, nav_reg hidden);
         * false is the reverse. Missing items are skipped by the safe call.
         */
        fun showhideItemMenu(b: Boolean) {
            val menu = navigationView.menu
            menu.findItem(R.id.nav_zakaz)?.isVisible = b
            menu.findItem(R.id.nav_hist)?.isVisible = b
            menu.findItem(R.id.nav_quit)?.isVisible = b
            menu.findItem(R.id.nav_reg)?.isVisible = !b
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        act = this
        fab = findViewById(R.id.fab)
        // The FAB always opens frgmnt_zakaz, then hides itself and marks nav_zakaz as checked in
        // the drawer.
        fab.setOnClickListener { view ->
            fragmentClass = frgmnt_zakaz::class.java

            try {
                fragment = fragmentClass.newInstance() as Fragment
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (fragment != null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment!!)
                    .commitAllowingStateLoss()

                supportActionBar!!.title = "\u0417\u0430\u043a\u0430\u0437"
                closeFab(true)
                navigationView.setCheckedItem(R.id.nav_zakaz)
            }

        }

        // Hidden until the activation flag below is known.
        closeFab(true)


        ctx = applicationContext
        set = settings(ctx)
        ut = utils(ctx)
        mDrawerLayout = findViewById(R.id.drawer_layout)
        mActivityTitle = title.toString()


        LLset = findViewById<CoordinatorLayout>(R.id.activity_map)
        // Keep-screen-on follows the stored getisKSO setting.
        LLset?.keepScreenOn = set.getisKSO()



        navigationView = findViewById(R.id.nav_view)

        // Links the toolbar's drawer icon to mDrawerLayout; syncState makes the icon match the
        // drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this@MainActivity,
            mDrawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )


        mDrawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        navigationView.setNavigationItemSelectedListener(this)

        val extras = intent.extras

        Log.e("splshMain", "" + extras?.getInt("extrstr"))
        // Launch code 123 opens registration; anything else opens ordering
        if (extras != null && extras.containsKey("extrstr")) {
            // For example, extrstr 123 gives frgmnt_reg, a hidden activated menu and activate 0;
            // extrstr 5, or no extra, gives frgmnt_zakaz and activate 1.
            if (extras.getInt("extrstr") == 123) {
                fragmentClass = frgmnt_reg::class.java
                showhideItemMenu(false)
                supportActionBar!!.title = "\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f"

                set.setActivate(0)
            } else {
                fragmentClass = frgmnt_zakaz::class.java
                showhideItemMenu(true)
                supportActionBar!!.title = "\u0417\u0430\u043a\u0430\u0437"

                set.setActivate(1)
            }
        } else {
            fragmentClass = frgmnt_zakaz::class.java
            showhideItemMenu(true)
            supportActionBar!!.title = "\u0417\u0430\u043a\u0430\u0437"

            set.setActivate(1)
        }

        // The FAB is shown only after activation; with 123 it stays hidden.
        if (set.isActivate() == 1) closeFab(false)
        else closeFab(true)


        // Reflection needs a public no-argument constructor; on failure the exception is only
        // logged and fragment stays null, so no transaction runs.
        try {
            fragment = fragmentClass.newInstance() as Fragment
        } catch (e1: Exception) {
            e1.printStackTrace()
        }

        // commitAllowingStateLoss commits even after state is saved, at the cost of the change
        // possibly being lost on restore.
        if (fragment != null) supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment!!)
            .commitAllowingStateLoss()


    }

    /**
     * Back first closes an open drawer and only otherwise leaves the activity.
     */
    override fun onBackPressed() {

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }

    }


    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }


    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId



        when (id) {


            R.id.nav_zakaz -> {
                fragmentClass = frgmnt_zakaz::class.java
                closeFab(true)
            }



            R.id.nav_hist -> {
                fragmentClass = frgmnt_hist::class.java
                // History, help and about show the FAB only when activated; otherwise its current
                // visibility is kept.
                if (set.isActivate() == 1) closeFab(false)
            }
            R.id.nav_reg -> {
                fragmentClass = frgmnt_reg::class.java
                closeFab(true)
            }
            R.id.nav_quit -> {
                // ANDROID_ID identifies this device to the server in the quit request.
                val android_id = Settings.Secure.getString(
                    ctx.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                // The request runs asynchronously; the local reset below happens at once, whatever
                // the server answers.
                quitFromSrv(android_id)

                // Clearing the stored phone number and setting activate to 0 makes later history,
                // help and about selections leave the FAB unchanged.
                set.setPnum("")
                set.setActivate(0)


                fragmentClass = frgmnt_reg::class.java
                showhideItemMenu(false)
                supportActionBar!!.title = "\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f"

            }

            R.id.nav_help -> {
                fragmentClass = frgmnt_help::class.java
                if (set.isActivate() == 1) closeFab(false)
            }

            R.id.nav_ab -> {
                fragmentClass = frgmnt_ab::class.java
                if (set.isActivate() == 1) closeFab(false)
            }

            // Share leaves fragmentClass as it was, so after the share call the current fragment
            // class is created and replaced again below.
            R.id.nav_share -> ut.sharetext(
                act,
                ctx,
                getString(R.string.app_name),
                ctx.getString(R.string.mFrgmnt_ab_recom) + " " + getString(R.string.app_name) + "\n" +
                        " https://play.google.com/store/apps/details?id=" + ctx.packageName,
                false
            )

        }

        try {
            fragment = fragmentClass.newInstance() as Fragment
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (fragment != null) {
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.container, fragment!!).commitAllowingStateLoss()
            // Unchecks the tapped item.
            item.isChecked = false
            // Quit keeps the title set in its branch; share takes the string from
            // mapAct_title_about. Other items use their own menu title.
            if (item.itemId != R.id.nav_quit) supportActionBar!!.title =
                if (item.itemId == R.id.nav_share)
                    getString(R.string.mapAct_title_about)
                else item.title


        }

        // The drawer is closed after every selection, including share and quit.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }


    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {

        super.onResume()
    }

    /**
     * Only invalidates the options menu; the new intent's extras are not read here.
     */
    override fun onNewIntent(intent: Intent) {


        supportInvalidateOptionsMenu()
    }


    // Logs the device out on the server by its Android id
    internal fun quitFromSrv(andr_id: String) {


        // Sends a form POST to EndPoints.URL_tc_quit; the reply is parsed as JSON with a "message"
        // field, and network errors show the oErr_set string as a toast.
        val stringRequest = object : StringRequest(Request.Method.POST, EndPoints.URL_tc_quit,
            Response.Listener<String> { response ->
                Log.e("URL_tc_quit", EndPoints.URL_tc_quit)
                try {
                    val obj = JSONObject(response)

                    // The raw message is always toasted; a value of exactly "1" adds a second
                    // toast.
                    ut.custToast(obj.getString("message"), false)

                    if (obj.getString("message") == "1")

                        ut.custToast("\u0412\u044b\u0445\u043e\u0434 \u0443\u043f\u0435\u0448\u0435\u043d", false)


                } catch (e: JSONException) {
                    // A reply that is not valid JSON, or lacks "message", is only logged.
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error -> ut.custToast(getString(R.string.oErr_set), true) }) {


            // Volley sends these pairs as the form body of the POST.
            override fun getParams(): Map<String, String> {

                val params = HashMap<String, String>()
                params["andid"] = andr_id
                return params
            }
        }

        // Queued on the shared MyVolley instance under tag_quitFromSrv.
        MyVolley.getInstance(ctx).addToRequestQueue(stringRequest, tag_quitFromSrv)
    }


}
