/*
 * Runs suggestion queries for a suggestions adapter through Android's Filter. performFiltering
 * builds a cursor from the constraint on the filter's worker thread. publishResults then hands
 * that cursor to the adapter's changeCursor. The client field must be set first, as
 * CursorAdapter.getFilter does.
 */
package app.cursor;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import widget.SuggestionsAdapter;

/**
 * Filter that queries search suggestions for a suggestions adapter.
 */
public final class CursorFilter extends Filter {
    public CursorAdapter client;

    /**
     * {@inheritDoc}
     * @see CursorAdapter#convertToString(Cursor)
     */
    @Override
    public CharSequence convertResultToString(Object resultValue) {
        Cursor cursor = (Cursor) resultValue;
        return ((SuggestionsAdapter) client).convertToString(cursor);
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor;
        var adapter = (SuggestionsAdapter) client;
        String query;


        if (constraint == null) {
            // A null constraint is queried as empty text.
            query = "";
        } else {
            query = constraint.toString();
        }

        View view = adapter.view;
        // The query runs only while the adapter's view and its window are both visible; otherwise
        // the results are empty and no query is made.
        if (view.getVisibility() == View.VISIBLE && view.getWindowVisibility() == View.VISIBLE) {
            try {
                var searchInfo = adapter.searchInfo;
                cursor = adapter.getSearchSuggestions(searchInfo, query);

                // Counting here makes the cursor load its rows on the worker thread, before it is
                // published.
                if (cursor != null) {
                    // Ensure the cursor window is filled
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                // Runtime errors from the query are logged and then treated as no results.
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                cursor = null;
            }
        } else
            cursor = null;

        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    /**
     * {@inheritDoc}
     * @see CursorAdapter#changeCursor(Cursor)
     */
    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        CursorAdapter adapter = client;
        Cursor oldCursor = adapter.cursor;
        Object values = results.values;
        // Null results, from a skipped or failed query, leave the current cursor and its
        // suggestions in place. The cursor already shown is not installed again.
        if (values != null && values != oldCursor) {
            Cursor cursor = (Cursor) values;
            ((SuggestionsAdapter) adapter).changeCursor(cursor);
        }
    }
}
