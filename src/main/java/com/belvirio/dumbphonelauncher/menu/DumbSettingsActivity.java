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

public final class DumbSettingsActivity extends BaseThemedActivity {
    public static final int zero = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131492897);

        SharedPreferences prefs = getSharedPreferences("AppPrefs",
                MODE_PRIVATE);
        // The key defaults to true when it was never stored, so the intro dialog shows on the
        // first open of this screen.
        boolean isFirstLaunch = prefs.getBoolean("isFirstLaunchDumbSettings",
                true);

        TextView resetLauncherKeys = findViewById(2131296375);
        TextView resetDeveloperSettings = findViewById(2131296376);
        TextView showUsageStats = findViewById(2131296377);
        TextView showDeveloperOptions = findViewById(2131296374);
        RelativeLayout bottomRelativeLayout = findViewById(2131296758);

        // The integer passed to each SettingsClickListener selects which action that row runs,
        // from 0 to 4.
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
            builder.setMessage(getString(2131820804));
            builder.setPositiveButton(getString(2131821052),
                    new DialogDismissListener(1));
            // With cancel disabled, back and outside taps do not close the dialog; only the
            // positive button does.
            builder.setCancelable(false);

            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new SettingsDialogShowListener(
                    dialog, this, 0));
            dialog.show();

            // The flag is cleared as soon as the dialog is shown, even if the button is never
            // tapped, so the dialog appears only once.
            prefs.edit().putBoolean("isFirstLaunchDumbSettings", false).apply();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        ActivityHelper.applyImmersiveMode(this);
    }
}
