package app.launcher;

import android.view.View;
import android.widget.TextView;

import recycler.ItemHolder;

public final class AppViewHolder extends ItemHolder {
    /**
     * The constructor leaves this null, so it must be assigned before the holder is bound.
     */
    public TextView title;

    public AppViewHolder(View view) {
        super(view);
    }
}
