/*
 * Wraps the inflated select_filter layout, exposing its search view, tab layout and view pager as
 * typed fields instead of repeated lookups. Both inflate overloads inflate the layout and pass its
 * root to bind. bind looks up each view by id and builds the binding through the private
 * constructor. getRoot returns that same root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.belvirio.dumbphonelauncher.R;
import com.google.android.material.tabs.TabLayout;

/**
 * View binding of layout select_filter: its root and the views the activity uses.
 */
public final class SelectFilterBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final SearchView searchView;

    @NonNull
    public final TabLayout tabLayout;

    @NonNull
    public final ViewPager2 viewPager;

    private SelectFilterBinding(@NonNull LinearLayout rootView, @NonNull SearchView searchView,
            @NonNull TabLayout tabLayout, @NonNull ViewPager2 viewPager) {
        this.rootView = rootView;
        this.searchView = searchView;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SelectFilterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SelectFilterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToParent false always returns the layout's own root, which bind
        // needs. Attaching is then done by hand, so parent must be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.select_filter, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the view when the layout lacks one of them.
     */
    @NonNull
    public static SelectFilterBinding bind(@NonNull View rootView) {
        // id always holds the id of the view being looked up, so a null lookup falls through
        // naming exactly that view, e.g. tabLayout when only it is absent.
        int id = R.id.searchView;
        SearchView searchView = rootView.findViewById(id);
        if (searchView != null) {
            id = R.id.tabLayout;
            TabLayout tabLayout = rootView.findViewById(id);
            if (tabLayout != null) {
                id = R.id.viewPager;
                ViewPager2 viewPager = rootView.findViewById(id);
                if (viewPager != null) {
                    // The cast needs the layout's root to be a LinearLayout.
                    return new SelectFilterBinding((LinearLayout) rootView, searchView, tabLayout, viewPager);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
