/*
 * Greeting screen whose single button is handed to a shared click listener with index 10. Before
 * applying immersive mode, it makes sure the "ImmersiveModeEnabled" flag in "AppPrefs" is set. The
 * same check runs in onCreate and onResume, so the flag is restored and the mode applied again
 * whenever the screen returns to the foreground.
 */
package com.belvirio.dumbphonelauncher.welcome;

import app.launcher.ActionClickListener;

import app.tasks.ActivityHelper;

import app.ui.BaseThemedActivity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import com.belvirio.dumbphonelauncher.R;

public final class WelcomeHelloThenActivity extends BaseThemedActivity {
    public static final int zero = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_hello_then);

        Button welcomeHelloThenButton = findViewById(R.id.welcomeHelloThenButton);
        welcomeHelloThenButton.setOnClickListener(
                new ActionClickListener(10, this));

        SharedPreferences prefs = getSharedPreferences(
                "AppPrefs", MODE_PRIVATE);

        if (!prefs.getBoolean("ImmersiveModeEnabled", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ImmersiveModeEnabled", true);
            editor.apply();
        }

        ActivityHelper.applyImmersiveMode(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences(
                "AppPrefs", MODE_PRIVATE);
        // apply() writes to disk asynchronously, but the next getBoolean on the same preferences
        // already sees the new value.
        if (!prefs.getBoolean("ImmersiveModeEnabled", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ImmersiveModeEnabled", true);
            editor.apply();
        }
        ActivityHelper.applyImmersiveMode(this);
    }
}
