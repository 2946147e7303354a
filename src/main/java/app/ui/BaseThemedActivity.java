/*
 * Base for activities whose theme comes from a stored preference. onCreate reads the theme
 * resource id from shared preferences, applies it and records it in themeId. On each resume,
 * unless themeApplied is set, the stored id is read again and the activity is recreated if it
 * differs. That way a theme chosen elsewhere takes effect when the user returns. resolveThemeColor
 * looks up a color attribute in the current theme.
 */
package app.ui;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.belvirio.dumbphonelauncher.R;

public abstract class BaseThemedActivity extends AppCompatActivity {

    public boolean themeApplied;

    public int themeId;

    public BaseThemedActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        themeId = getSharedPreferences("com.belvirio.dumbphonelauncher_preferences", MODE_PRIVATE).getInt("theme_pref_key", R.style.Theme_Dumbphone_Custom);
        
        // setTheme comes before super.onCreate so the theme is in place before AppCompat sets up
        // the window and views.
        setTheme(themeId);
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 28) {
        	final View decorView = this.getWindow().getDecorView();
        	// SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_STABLE
        	decorView.setSystemUiVisibility(0x400 | 0x100);
        	decorView.setOnApplyWindowInsetsListener(new ConsumeInsetsListener());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!themeApplied) {
            applyThemeIfChanged();
        }
    }

    public final void applyThemeIfChanged() {
        try {
            int storedTheme = getSharedPreferences("com.belvirio.dumbphonelauncher_preferences", MODE_PRIVATE).getInt("theme_pref_key", R.style.Theme_Dumbphone_Custom);
            // For example, if themeId is the default style and the preference now holds another
            // style, recreate runs onCreate again, which reads and applies the new id.
            if (storedTheme != themeId) {
                themeId = storedTheme;
                recreate();
            }
        } catch (Exception e) {
            Log.e("BaseActivity", "Failed to apply theme: " + e.getMessage());
        }
    }

    public final int resolveThemeColor(int attributeId) {
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(attributeId, tv, true);
        // The attribute must resolve to a color resource, because the color is fetched through
        // tv.resourceId rather than a literal value.
        return ContextCompat.getColor(this, tv.resourceId);
    }

}
