package app.ui;

import android.view.View;

public final class LongClickConsumer implements View.OnLongClickListener {
    public final int kind;

    public LongClickConsumer(int n) {
        this.kind = n;
    }

    /**
     * Returning true also stops the view showing a context menu for this press.
     */
    @Override
    public final boolean onLongClick(View view) {
        // The long click is consumed without further action.
        return true;
    }
}
