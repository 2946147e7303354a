/*
 * Filters the app list on every query change and debounces a follow-up step. Each keystroke
 * cancels the SearchFollowUpRunnable still pending on the activity and posts a new one, so after a
 * burst of typing only the last query's follow-up runs, 100 ms after the final change.
 */
package app.launcher;

import android.os.Handler;
import android.view.View;
import android.widget.SearchView;

import callbacks.SearchFollowUpRunnable;

import com.belvirio.dumbphonelauncher.applisting.AppListActivity;

public final class AppListSearchQueryListener implements SearchView.OnQueryTextListener {
    public final AppListActivity activity;
    public final Handler handler;
    public final View view;

    public AppListSearchQueryListener(AppListActivity appListActivity, Handler handler, View view) {
        this.activity = appListActivity;
        this.handler = handler;
        this.view = view;
    }

    @Override // android.widget.SearchView.OnQueryTextListener
    public final boolean onQueryTextChange(String query) {
        AppListActivity.filterApps(this.activity, query);
        AppListActivity appListActivity = this.activity;
        SearchFollowUpRunnable pending = appListActivity.pendingSearchFollowUp;
        Handler handler = this.handler;
        // pendingSearchFollowUp is null before the first change, so there is nothing to cancel
        // then.
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        // Replace any pending update with a new one run 100 ms later.
        appListActivity.pendingSearchFollowUp = new SearchFollowUpRunnable(query, this.view, appListActivity, 7);
        handler.postDelayed(appListActivity.pendingSearchFollowUp, 100L);
        return true;
    }

    @Override // android.widget.SearchView.OnQueryTextListener
    public final boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView's default action.
        return false;
    }
}
