/*
 * Offers three option rows, each tied to one click listener type told apart by index, plus a trial
 * row that is rebuilt on every resume. The trial row reads "TrialStartTime" from "AppPrefs" to set
 * its opacity and passes both timestamps to its listener.
 */
package com.belvirio.dumbphonelauncher.welcome;

import app.tasks.ActivityHelper;

import app.purchase.NoThankYouClickListener;

import app.ui.BaseThemedActivity;
import app.ui.UsageStatsClickListener;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belvirio.dumbphonelauncher.R;

public final class NoThankYouActivity extends BaseThemedActivity {
    public static final int zero = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_no_thank_you);

        TextView openUsageStatsSettings = findViewById(R.id.openUsageStatsSettings);
        TextView buyFullVersion = findViewById(R.id.buyFullVersion);
        RelativeLayout bottomRelativeLayout = findViewById(R.id.bottomRelativeLayout);

        openUsageStatsSettings.setOnClickListener(
                new NoThankYouClickListener(this, 0));

        buyFullVersion.setOnClickListener(
                new NoThankYouClickListener(this, 1));

        bottomRelativeLayout.setOnClickListener(
                new NoThankYouClickListener(this, 2));
    }

    @Override
    public final void onResume() {
        super.onResume();
        ActivityHelper.applyImmersiveMode(this);

        TextView tryForAWeek = findViewById(R.id.tryForAWeek);

        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        // A missing start time reads as 0, so the elapsed time equals the current epoch
        // milliseconds and the row is drawn fully opaque.
        long trialStartTime = prefs.getLong("TrialStartTime", 0);
        long currentTime = System.currentTimeMillis();

        // Dimmed while less than a week has passed since the trial start
        boolean isWithinTrialWeek = (currentTime - trialStartTime) < 7 * 24 * 60 * 60 * 1000;

        tryForAWeek.setAlpha(isWithinTrialWeek ? 0.5f : 1.0f);

        // The listener receives the timestamps captured on this resume, so its check uses the same
        // moment as the opacity above.
        tryForAWeek.setOnClickListener(
                new UsageStatsClickListener(currentTime, trialStartTime, this, 1));
    }
}
