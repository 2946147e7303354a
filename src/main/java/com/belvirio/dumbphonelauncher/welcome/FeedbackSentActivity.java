/*
 * Shows the feedback saved under "feedbackText" in "AppPrefs" in a read-only, dimmed field five
 * lines tall, with a back button handled by a shared click listener. Immersive mode is applied
 * again on every resume.
 */
package com.belvirio.dumbphonelauncher.welcome;

import app.launcher.ActionClickListener;

import app.tasks.ActivityHelper;

import app.ui.BaseThemedActivity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import com.belvirio.dumbphonelauncher.R;

public final class FeedbackSentActivity extends BaseThemedActivity {
    public static final int zero = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_sent);

        TextView backButton = findViewById(R.id.feedbackSentBackButton);
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);

        // Falls back to a placeholder when the key is missing.
        String feedbackMessage = prefs.getString("feedbackText", "No feedback provided.");
        EditText feedbackEditText = findViewById(R.id.feedbackSentText);
        feedbackEditText.setText(feedbackMessage);
        Log.d("FeedbackSentActivity", "Received feedback: " + feedbackMessage);
        feedbackEditText.setText(feedbackMessage);

        // Together these four calls stop the EditText from taking focus or raising a keyboard,
        // which turns it into a display-only field.
        feedbackEditText.setFocusable(false);
        feedbackEditText.setClickable(false);
        feedbackEditText.setFocusableInTouchMode(false);
        feedbackEditText.setInputType(InputType.TYPE_NULL);
        feedbackEditText.setTextColor(resolveThemeColor(R.attr.themeColor));

        // Fixed at five lines with wrapping on, so longer feedback wraps inside the field rather
        // than making it grow.
        feedbackEditText.setMinLines(5);
        feedbackEditText.setMaxLines(5);
        feedbackEditText.setHorizontallyScrolling(false);
        feedbackEditText.setAlpha(0.75f);

        backButton.setText("Go back");
        backButton.setEnabled(true);

        backButton.setOnClickListener(
                new ActionClickListener(9, this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        ActivityHelper.applyImmersiveMode(this);
    }
}
