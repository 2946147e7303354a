/*
 * Tip entry with text, a button label, a required tap action and an optional long-press action.
 */
package app.menu

data class TipItem(
    override val description: String,
    override val buttonText: String,
    override val action: (() -> Unit)?,
    override val actionLongPress: (() -> Unit)? = null
) : ActionableItem
