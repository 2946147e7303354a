/*
 * Runnable that sets the given ImageView to VISIBLE when run; the kind value passed in does not
 * affect run.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

public final class ShowViewRunnable implements Runnable {
    public final int kind;
    public final ImageView view;

    public ShowViewRunnable(ImageView imageView, int n) {
    	kind = n;
    	view = imageView;
    }

    @Override
    public final void run() {
        view.setVisibility(View.VISIBLE);
    }
}
