/*
 * Shows strings in the platform's one-line list item layout and recolours each row's text with the
 * MenuTextColor theme attribute. The colour is resolved through the host activity, and mode
 * decides which activity type the host is cast to. Modes 0, 1 and 2 expect a MainActivity; any
 * other mode expects a PreferencesFunctionalityActivity. A host of the wrong type throws
 * ClassCastException on the first row drawn.
 */
package app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity

class ColoredArrayAdapter(
    private val host: BaseThemedActivity,
    ss: Array<String>,
    private val mode: Int,
) : ArrayAdapter<String?>(
    host,
    android.R.layout.simple_list_item_1,
    ss
) {
    override
    fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // All four branches take the same steps and differ only in the cast applied to host.
        when (mode) {
            0 -> {
                // super.getView reuses convertView when given or inflates simple_list_item_1; the
                // colour is set again on every bind, so a recycled row always gets the current
                // theme colour.
                val view = super.getView(position, convertView, parent)
                val textView = view.findViewById<TextView>(android.R.id.text1)
                textView.setTextColor((host as MainActivity).resolveThemeColor(R.attr.MenuTextColor))
                return view
            }
            1 -> {
                val view = super.getView(position, convertView, parent)
                val textView = view.findViewById<TextView>(android.R.id.text1)
                textView.setTextColor((host as MainActivity).resolveThemeColor(R.attr.MenuTextColor))
                return view
            }
            2 -> {
                val view = super.getView(position, convertView, parent)
                val textView = view.findViewById<TextView>(android.R.id.text1)
                textView.setTextColor((host as MainActivity).resolveThemeColor(R.attr.MenuTextColor))
                return view
            }
            else -> {
                val view = super.getView(position, convertView, parent)
                val textView = view.findViewById<TextView>(android.R.id.text1)
                textView.setTextColor((host as PreferencesFunctionalityActivity).resolveThemeColor(R.attr.MenuTextColor))
                return view
            }
        }
    }
}
