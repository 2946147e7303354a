/*
 * Holds one app's label, package name and display-state flags.
 */
package app.launcher

data class AppInfo(
    val label: String,
    val packageName: String,
    val isRecent: Boolean,
    val isSelected: Boolean = false,
    val isFiltered: Boolean = false,
    val isDecided: Boolean = false
)
