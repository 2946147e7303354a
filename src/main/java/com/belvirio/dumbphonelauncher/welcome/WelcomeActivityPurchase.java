/*
 * Purchase screen with a one-time and a yearly option. The price line and the visibility of an
 * auto-renewal checkbox follow the selected option. The checkbox's saved state comes from
 * "AutoRenewalEnabled" in "AppPrefs" and defaults to true. Two listeners keep the label in step
 * after user changes: one on the radio group, and one on the checkbox, which is given the yearly
 * button. The screen also switches on the stored immersive-mode flag and applies immersive mode.
 */
package com.belvirio.dumbphonelauncher.welcome;

import app.tasks.ActivityHelper;

import app.ui.BaseThemedActivity;

import app.purchase.AutoRenewalListener;
import app.purchase.PurchaseOptionListener;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.belvirio.dumbphonelauncher.R;

public final class WelcomeActivityPurchase extends BaseThemedActivity {
    public static final int zero = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome_purchase);

        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);

        TextView thenText = findViewById(R.id.thenText);
        RadioGroup purchaseOptionsGroup = findViewById(R.id.purchaseOptionsGroup);
        CheckBox autoRenewalCheckBox = findViewById(R.id.autoRenewalCheckBox);

        RadioButton yearlyOption = findViewById(R.id.yearlyOption);
        RadioButton oneTimeOption = findViewById(R.id.oneTimeOption);

        // Auto-renewal applies only to the yearly choice, so the checkbox is hidden while one-time
        // is checked.
        autoRenewalCheckBox.setVisibility(oneTimeOption.isChecked() ? View.GONE : View.VISIBLE);

        int selectedOptionId = purchaseOptionsGroup.getCheckedRadioButtonId();
        if (selectedOptionId == R.id.oneTimeOption) {
            autoRenewalCheckBox.setVisibility(View.GONE);
            thenText.setText("then only 24.99 once");
        } else if (selectedOptionId == R.id.yearlyOption) {
            autoRenewalCheckBox.setVisibility(View.VISIBLE);
            thenText.setText(autoRenewalCheckBox.isChecked() ? "then only 19.99 per year" :
                    "then only 19.99 for one year");
        }

        purchaseOptionsGroup.setOnCheckedChangeListener(
                new PurchaseOptionListener(
                autoRenewalCheckBox, thenText));

        thenText.setText("then only 19.99 per year");

        thenText.setText("then only 19.99 per year");

        boolean autoRenewalEnabled = prefs.getBoolean(
                "AutoRenewalEnabled", true);
        // Set before its listener is attached, so restoring the saved value does not run the label
        // update.
        autoRenewalCheckBox.setChecked(autoRenewalEnabled);

        autoRenewalCheckBox.setOnCheckedChangeListener(
                new AutoRenewalListener(yearlyOption, thenText));

        // Writes only when the flag is off, which avoids a needless preference commit on repeat
        // visits.
        if (!prefs.getBoolean("ImmersiveModeEnabled", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ImmersiveModeEnabled", true);
            editor.apply();
        }

        ActivityHelper.applyImmersiveMode(this);
    }
}
