/*
 * Builds the help screen: it inflates the layout, renders the frgmnt_help string resource as HTML
 * into the TextView, and sets LinkMovementMethod so links in that text respond to taps.
 */
package rus.ama.smskod.frgmnts

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import rus.ama.taxiclient.R

/**
 * Help screen: shows the app's help text.
 */
class frgmnt_help : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frgmnt_help, container, false)
        val tv = view.findViewById<TextView>(R.id.fr_helpid)
        tv.text = Html.fromHtml(getString(R.string.frgmnt_help))
        tv.movementMethod = LinkMovementMethod.getInstance()
        return view
    }
}
