package app.notification;

import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity;

import tasks.TaskBase;

public final class NotificationFilterTask extends TaskBase {
    public final NotificationFilterActivity activity;

    public NotificationFilterTask(NotificationFilterActivity activity) {
        this.activity = activity;
        // The index starts at -1, below any real index.
        selectedIndex = -1;
    }
}
