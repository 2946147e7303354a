/*
 * Wraps two behaviours in one ContentObserver, chosen by the kind field that each constructor
 * sets. Kind 0 is built from a suggestions adapter. On a change it requeries the adapter's cursor
 * and stores the outcome in the adapter's dataValid flag, which CursorAdapter's count and view
 * methods read. Kind 1 is built from a channel. On a change that carries a URI it sends a Unit
 * value into the channel, so a coroutine reading it can react.
 */
package app.cursor;

import base.UnitValue;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import kotlinx.coroutines.channels.Channel;

import widget.SuggestionsAdapter;

/**
 * Content observer that either requeries a suggestions adapter's cursor (kind 0)
 * or signals a channel (kind 1) when the content changes.
 */
public final class ContentChangeObserver extends ContentObserver {
    public final Object target;
    public final int kind;

    public ContentChangeObserver(SuggestionsAdapter adapter) {
        // The no-argument Handler binds to the looper of the calling thread, so this constructor
        // must run on a thread that has one.
        super(new Handler());
        kind = 0;
        target = adapter;
    }

    public ContentChangeObserver(Channel channel, Handler mainHandler) {
        super(mainHandler);
        kind = 1;
        target = channel;
    }

    public boolean deliverSelfNotifications() {
        switch (this.kind) {
            case 0:
                return true;
            default:
                return super.deliverSelfNotifications();
        }
    }

    public void onChange(boolean selfChange) {
        switch (this.kind) {
            case 0:
                SuggestionsAdapter adapter = (SuggestionsAdapter) this.target;
                if (adapter.autoRequery) {
                    Cursor cursor = adapter.cursor;
                    if (cursor != null && !cursor.isClosed()) {
                        // requery() returns false when it fails; dataValid then makes getCount
                        // report 0 until a later change requeries successfully.
                        adapter.dataValid = adapter.cursor.requery();
                    }
                }
                return;
            default:
                super.onChange(selfChange);
                return;
        }
    }

    public void onChange(boolean selfChange, Uri uri) {
        switch (this.kind) {
            // For kind 0 the base class's two-argument onChange calls the one-argument onChange,
            // so a change with a URI still leads to the requery above.
            case 1:
                ((Channel) this.target).trySend_JP2dKIU(UnitValue.INSTANCE);
                return;
            default:
                super.onChange(selfChange, uri);
                return;
        }
    }
}
