package app.menu

/**
 * A help or tip entry of TipsExpandableAdapter: its text, the label of its hold button, and what a
 * tap ([action]) and a long press ([actionLongPress]) on its text run.
 */
interface ActionableItem {
    val description: String
    val buttonText: String
    val action: (() -> Unit)?
    val actionLongPress: (() -> Unit)?
}
