/*
 * Help entry with text, a button label and optional tap and long-press actions.
 */
package app.menu

data class HelpItem(
    override val description: String,
    override val buttonText: String,
    override val action: (() -> Unit)? = null,
    override val actionLongPress: (() -> Unit)? = null
) : ActionableItem
