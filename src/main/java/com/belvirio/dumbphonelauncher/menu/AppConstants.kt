package com.belvirio.dumbphonelauncher.menu

object AppConstants {
    // AppPrefs key of the chosen text size ("Mini" .. "Giga", "1"), read by the app slot menus
    const val TEXT_SIZE_KEY = "TextSizePreferenceKey"
}
