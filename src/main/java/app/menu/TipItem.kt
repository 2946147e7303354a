package app.menu

import T3.a_2

/**
 * action has no default, so every caller must pass it, even if only as null.
 */
data class TipItem(
    override val description: String,
    override val buttonText: String,
    override val action: a_2?,
    override val actionLongPress: a_2? = null
) : ActionableItem
