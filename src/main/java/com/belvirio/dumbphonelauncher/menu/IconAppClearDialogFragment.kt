package com.belvirio.dumbphonelauncher.menu

/**
 * The clear dialog as opened from a slot icon's long press: the same question and the same
 * clearing of the slot named by the "appKey"/"appNameKey" arguments.
 */
class IconAppClearDialogFragment : ClearAppDialogFragment()
