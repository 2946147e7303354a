/*
 * Forwards DataSetObserver callbacks to one of two owners, chosen by kind. Kind 0 mirrors the
 * cursor's state into a suggestions adapter's dataValid flag and notifies its list. Any other kind
 * drives a suggestions popup, refreshing it on a change and dismissing it on invalidation.
 */
package app.cursor;

import android.database.DataSetObserver;

import widget.SuggestionsAdapter;
import widget.SuggestionsPopup;

/**
 * Data set observer that updates either a suggestions adapter (kind 0) or a suggestions popup.
 */
public final class DataSetChangeObserver extends DataSetObserver {
    public final Object owner;
    public final int kind;

    public DataSetChangeObserver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void onChanged() {
        switch (this.kind) {
            case 0:
                SuggestionsAdapter adapter = (SuggestionsAdapter) this.owner;
                adapter.dataValid = true;
                adapter.notifyDataSetChanged();
                return;
            default:
                SuggestionsPopup popup = (SuggestionsPopup) this.owner;
                // A popup that is not showing ignores changes; this observer never opens it.
                if (popup.popupWindow.isShowing()) {
                    popup.update();
                    return;
                }
                return;
        }
    }

    public final void onInvalidated() {
        switch (this.kind) {
            case 0:
                SuggestionsAdapter adapter = (SuggestionsAdapter) this.owner;
                adapter.dataValid = false;
                adapter.notifyDataSetInvalidated();
                return;
            default:
                SuggestionsPopup popup = (SuggestionsPopup) this.owner;
                // Invalidation dismisses the popup whether or not it is showing.
                popup.dismiss();
                return;
        }
    }
}
