package app.notification;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.belvirio.dumbphonelauncher.R;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayout.Tab;

/**
 * Updates the typeface and size of a tab's label when the tab is selected or unselected.
 */
public final class TabStyleListener implements TabLayout.OnTabSelectedListener {

    /**
     * Unselected labels go back to the default typeface at 16, which Android treats as scaled sp.
     */
    @Override
    public final void onTabUnselected(Tab tab) {
        // A missing tab, custom view or label is ignored, not treated as an error.
        if(tab != null) {
            View customView = tab.getCustomView();
            if(customView != null) {
                var label = customView.findViewById(R.id.label);
                if(label != null) {
                    ((TextView)label).setTypeface(Typeface.DEFAULT);
                    ((TextView)label).setTextSize(16f);
                }
            }
        }
    }

    /**
     * The selected label is bold and 2sp larger than the unselected one, at 18 against 16.
     */
    @Override
    public final void onTabSelected(Tab tab) {
        if(tab != null) {
            View customView = tab.getCustomView();
            if(customView != null) {
                var label = customView.findViewById(R.id.label);
                if(label != null) {
                    ((TextView)label).setTypeface(Typeface.DEFAULT_BOLD);
                    ((TextView)label).setTextSize(18f);
                }
            }
        }
    }

    /**
     * A tab tapped again stays selected, so its label keeps the selected style.
     */
    @Override
    public final void onTabReselected(Tab tab) {
        onTabSelected(tab);
    }
}
