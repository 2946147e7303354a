package app.state

/**
 * Names the screen in front: each billing screen writes its name in onResume and clears it in
 * onPause; BillingSetupListener reads it to decide whether a disconnect is worth a toast.
 */
object ScreenState {
    @JvmStatic
    var currentScreen: String? = null
}
