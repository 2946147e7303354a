package app.menu

import T3.a_2

/**
 * Both actions default to null, so an item can be built from text alone.
 */
data class HelpItem(
    override val description: String,
    override val buttonText: String,
    override val action: a_2? = null,
    override val actionLongPress: a_2? = null
) : ActionableItem
