/*
 * Maps the rows of a cursor onto the list-adapter interface, and subclasses supply the row views
 * and the string conversion. The cursor, the index of its "_id" column and the dataValid flag are
 * shared state. changeCursor sets all three, the two observer classes flip dataValid, and every
 * accessor returns empty results while dataValid is false. Filtering goes through a lazily created
 * CursorFilter, whose results come back through changeCursor. Several paths cast this to
 * SuggestionsAdapter, so they work only when the adapter is one.
 */
package app.cursor;

import util.TextHelper;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import widget.SuggestionsAdapter;

/**
 * Adapter that exposes the rows of a cursor, identified by its "_id" column.
 */
public abstract class CursorAdapter extends BaseAdapter implements Filterable {
    public Cursor cursor;
    public boolean autoRequery;
    /**
     * Index of "_id" in the current cursor, or -1 after changeCursor(null); getItemId reads it.
     */
    public int rowIdColumn;
    /**
     * True only while the cursor may be read. changeCursor and the observers set it, and every row
     * accessor checks it before touching the cursor.
     */
    public boolean dataValid;

    /**
     * Each observer is registered on every cursor that changeCursor installs and removed from the
     * cursor it replaces; a null observer just skips that step.
     */
    public ContentChangeObserver changeObserver;
    public DataSetChangeObserver dataSetObserver;

    public CursorFilter cursorFilter;

    public abstract String convertToString(Cursor cursor);

    public abstract View newView(ViewGroup viewGroup);

    public abstract void bindView(View view, Cursor cursor);

    public final int getCount() {
        if (this.dataValid) {
            Cursor cursor = this.cursor;
            if (cursor != null) {
                return cursor.getCount();
            }
        }
        return 0;
    }

    public final Object getItem(int position) {
        if (this.dataValid) {
            Cursor cursor = this.cursor;
            if (cursor != null) {
                // The cursor itself is returned, positioned on the row, so a later move by any
                // caller changes what the returned object reads. The move's result is ignored, so
                // an out-of-range position returns a cursor left before the first row or after the
                // last.
                cursor.moveToPosition(position);
                return this.cursor;
            }
        }
        return null;
    }

    public final long getItemId(int position) {
        if (this.dataValid) {
            Cursor cursor = this.cursor;
            if (cursor != null && cursor.moveToPosition(position)) {
                // When the move fails, getItemId falls through and returns 0.
                return this.cursor.getLong(this.rowIdColumn);
            }
        }
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (this.dataValid) {
            // Unlike getItem, a failed move here throws, and the message names the position.
            if (!this.cursor.moveToPosition(position)) {
                throw new IllegalStateException(TextHelper.concat(position, "couldn't move cursor to position "));
            }
            if (convertView == null) {
                convertView = newView(parent);
            }
            bindView(convertView, this.cursor);
            return convertView;
        }
        // Calling getView while dataValid is false, for example after changeCursor(null), is a
        // state error rather than an empty result.
        throw new IllegalStateException("this should only be called when the cursor is valid");
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (this.dataValid) {
            this.cursor.moveToPosition(position);
            if (convertView == null) {
                // The drop-down view is inflated from the SuggestionsAdapter's drop-down layout,
                // so this cast fails for any other subclass.
                SuggestionsAdapter adapter = (SuggestionsAdapter) this;
                convertView = adapter.layoutInflater.inflate(adapter.dropDownLayout, parent, false);
            }
            bindView(convertView, this.cursor);
            return convertView;
        }
        // Unlike getView, the drop-down path returns null instead of throwing when the data is
        // invalid.
        return null;
    }

    public final Filter getFilter() {
        // The filter is created on first use and reused afterwards; its client is set here before
        // anything can run it.
        if (this.cursorFilter == null) {
            CursorFilter cursorFilter2 = new CursorFilter();
            cursorFilter2.client = this;
            this.cursorFilter = cursorFilter2;
        }
        return this.cursorFilter;
    }

    /**
     * Switches to the given cursor and closes the previous one, unless both are the same.
     */
    public void changeCursor(Cursor newCursor) {
        Cursor oldCursor = this.cursor;
        // Passing the current cursor again does nothing, and clearing oldCursor keeps that cursor
        // from being closed.
        if (newCursor == oldCursor) {
            oldCursor = null;
        } else {
            if (oldCursor != null) {
                ContentChangeObserver contentChangeObserver = this.changeObserver;
                if (contentChangeObserver != null) {
                    // The observers move from the old cursor to the new one, so changes to a
                    // replaced cursor no longer reach this adapter.
                    oldCursor.unregisterContentObserver(contentChangeObserver);
                }
                DataSetChangeObserver dataSetChangeObserver = this.dataSetObserver;
                if (dataSetChangeObserver != null) {
                    oldCursor.unregisterDataSetObserver(dataSetChangeObserver);
                }
            }
            this.cursor = newCursor;
            if (newCursor != null) {
                ContentChangeObserver contentChangeObserver2 = this.changeObserver;
                if (contentChangeObserver2 != null) {
                    newCursor.registerContentObserver(contentChangeObserver2);
                }
                DataSetChangeObserver dataSetChangeObserver2 = this.dataSetObserver;
                if (dataSetChangeObserver2 != null) {
                    newCursor.registerDataSetObserver(dataSetChangeObserver2);
                }
                // If there is no "_id" column this throws after the new cursor is installed and
                // observed, and the old cursor is left open.
                this.rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
                this.dataValid = true;
                notifyDataSetChanged();
            } else {
                this.rowIdColumn = -1;
                this.dataValid = false;
                notifyDataSetInvalidated();
            }
        }
        if (oldCursor != null) {
            // The old cursor is closed last, after the adapter has announced the new data or the
            // invalidation.
            oldCursor.close();
        }
    }
}
