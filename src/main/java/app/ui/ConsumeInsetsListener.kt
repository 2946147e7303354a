/*
 * Returns the insets with system window insets consumed, so they are not applied further down.
 */
package app.ui

import android.view.View
import android.view.WindowInsets

internal class ConsumeInsetsListener : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        return insets.consumeSystemWindowInsets()
    }
}
