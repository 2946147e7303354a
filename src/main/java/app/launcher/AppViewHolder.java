/*
 * RecyclerView holder for one app row; title starts null and must be assigned after construction.
 */
package app.launcher;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class AppViewHolder extends RecyclerView.ViewHolder {
    public TextView title;

    public AppViewHolder(View view) {
        super(view);
    }
}
