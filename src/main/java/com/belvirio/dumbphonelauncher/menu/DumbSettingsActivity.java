/*
 * Settings screen that wires four text rows and a back area to a single click listener type, told
 * apart by an index, and shows a one-time intro dialog. The first-launch flag lives in the
 * "AppPrefs" preferences. It is cleared as soon as the dialog is shown, so the intro appears only
 * on the first opening, even if the user leaves without pressing its button. Immersive mode is
 * applied again on every resume.
 */
package com.belvirio.dumbphonelauncher.menu;

import app.tasks.ActivityHelper;

import app.launcher.DialogDismissListener;

import app.ui.BaseThemedActivity;
import app.ui.SettingsClickListener;
import app.ui.SettingsDialogShowListener;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belvirio.dumbphonelauncher.R;

public final class DumbSettingsActivity extends BaseThemedActivity {
    public static final int zero = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dumb_settings);

        SharedPreferences prefs = getSharedPreferences("AppPrefs",
                MODE_PRIVATE);
        boolean isFirstLaunch = prefs.getBoolean("isFirstLaunchDumbSettings",
                true);

        TextView resetLauncherKeys = findViewById(R.id.tvDataUsageSettings);
        TextView resetDeveloperSettings = findViewById(R.id.tvLocationSettings);
        TextView showUsageStats = findViewById(R.id.tvAccessibilitySettings);
        TextView showDeveloperOptions = findViewById(R.id.tvPrivacySettings);
        RelativeLayout bottomRelativeLayout = findViewById(R.id.rlDumbSettingsBack);

        // Indices 0 to 4 select the action inside SettingsClickListener. The row bound to each
        // index here decides what a tap on it does, so keep the two in step when the layout
        // changes.
        resetDeveloperSettings.setOnClickListener(
                new SettingsClickListener(this, 0));

        showUsageStats.setOnClickListener(
                new SettingsClickListener(this, 1));

        resetLauncherKeys.setOnClickListener(
                new SettingsClickListener(this, 2));

        showDeveloperOptions.setOnClickListener(
                new SettingsClickListener(this, 3));

        bottomRelativeLayout.setOnClickListener(
                new SettingsClickListener(this, 4));

        if (isFirstLaunch) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dumb_settings_intro));
            builder.setPositiveButton(getString(R.string.got_it),
                    new DialogDismissListener(1));
            // Not cancelable, so back or an outside tap cannot dismiss it; only the positive
            // button closes it.
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new SettingsDialogShowListener(
                    dialog, this, 0));
            dialog.show();

            prefs.edit().putBoolean("isFirstLaunchDumbSettings", false).apply();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        ActivityHelper.applyImmersiveMode(this);
    }
}
