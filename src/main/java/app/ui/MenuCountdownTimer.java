/*
 * Counts down for one menu entry, showing the remaining whole seconds in a label once per second
 * and restoring the entry's idle look at the end. kind selects the activity type: 0
 * FourthMiddleMenuActivity, 1 MiddleMenuActivity, 2 SecondMiddleMenuActivity, any other value
 * ThirdMiddleMenuActivity. On finish, the timer writes false for its key into that activity's
 * state map and sets the label to finishedText. It also makes the icon fully opaque with the
 * outlined keycap drawable. ThirdMiddleMenuActivity instead picks the outlined or filled drawable
 * from its outlineEnabled preference.
 */
package app.ui;

import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvirio.dumbphonelauncher.R;
import com.belvirio.dumbphonelauncher.menu.FourthMiddleMenuActivity;
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity;
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity;
import com.belvirio.dumbphonelauncher.menu.ThirdMiddleMenuActivity;

import java.util.Map;

public final class MenuCountdownTimer extends CountDownTimer {
    public final BaseThemedActivity activity;
    public final String key;
    public final ImageView icon;
    public final String finishedText;
    public final TextView label;
    public final int kind;

    public MenuCountdownTimer(long millis, TextView label, BaseThemedActivity activity, String key,
                                 String finishedText, ImageView icon, int kind) {
        // The tick interval is fixed at 1000 ms, so onTick updates the label about once a second.
        super(millis, 1000L);
        this.kind = kind;
        this.label = label;
        this.activity = activity;
        this.key = key;
        this.finishedText = finishedText;
        this.icon = icon;
    }

    @Override
    public final void onFinish() {
        Map map;
        switch (kind) {
            case 0:
                // The activity must be of the type matching kind, otherwise this cast throws
                // ClassCastException.
                map = ((FourthMiddleMenuActivity) activity).countdownActive;
                map.put(key, Boolean.FALSE);
                label.setText(finishedText);
                icon.setAlpha(1f);
                icon.setImageResource(R.drawable.square_keycap_outlined);
                break;
            case 1:
                map = ((MiddleMenuActivity) activity).timerRunning;
                map.put(key, Boolean.FALSE);
                label.setText(finishedText);
                icon.setAlpha(1f);
                icon.setImageResource(R.drawable.square_keycap_outlined);
                break;
            case 2:
                map = ((SecondMiddleMenuActivity) activity).countdownRunning;
                map.put(key, Boolean.FALSE);
                label.setText(finishedText);
                icon.setAlpha(1f);
                icon.setImageResource(R.drawable.square_keycap_outlined);
                break;
            default:
                map = ((ThirdMiddleMenuActivity) activity).countdownActive;
                map.put(key, Boolean.FALSE);
                label.setText(finishedText);
                icon.setAlpha(1f);
                // With no stored outlineEnabled value, the default true selects the outlined
                // drawable.
                icon.setImageResource(((ThirdMiddleMenuActivity) activity).getPrefs().getBoolean("outlineEnabled", true)
                        ? R.drawable.square_keycap_outlined : R.drawable.square_keycap);
                break;
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Integer division truncates, so 4999 ms remaining shows "4" and the last tick shows "0"
        // while time remains.
        String seconds = String.valueOf(millisUntilFinished / (long) 1000);
        switch (kind) {
            case 0:
                label.setText(seconds);
                break;
            case 1:
                label.setText(seconds);
                break;
            case 2:
                label.setText(seconds);
                break;
            default:
                label.setText(seconds);
                break;
        }
    }
}
