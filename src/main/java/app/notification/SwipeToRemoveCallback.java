package app.notification;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity;

public final class SwipeToRemoveCallback extends ItemTouchHelper.Callback {
    public final NotificationFilterActivity activity;

    public SwipeToRemoveCallback(NotificationFilterActivity activity) {
        this.activity = activity;
    }

    /**
     * Rows are swiped away to either side; they cannot be dragged to a new place.
     */
    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * A swiped row is removed as its delete button removes it, so the undo window is offered too.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            activity.adapter.removeNotification(position);
        }
    }
}
