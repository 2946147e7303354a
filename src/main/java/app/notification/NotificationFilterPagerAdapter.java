package app.notification;

import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity;

import pager.ActivityPagerAdapter;

/**
 * Adapter for pages of the select-notification activity.
 */
public final class NotificationFilterPagerAdapter extends ActivityPagerAdapter {
    public NotificationFilterPagerAdapter(SelectNotificationFilterActivity activity) {
        super(activity);
    }

    /**
     * The page count is fixed at two, whatever the activity holds.
     */
    @Override
    public final int getPageCount() {
        return 2;
    }

}
