package app.notification;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity;

/**
 * Adapter for pages of the select-notification activity.
 */
public final class NotificationFilterPagerAdapter extends FragmentStateAdapter {
    public NotificationFilterPagerAdapter(SelectNotificationFilterActivity activity) {
        super(activity);
    }

    /**
     * The page count is fixed at two, whatever the activity holds.
     */
    @Override
    public final int getItemCount() {
        return 2;
    }

    /**
     * Page 0 lists the apps whose notifications are filtered, page 1 the apps whose notifications
     * still come through (the page the activity opens on).
     */
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new NotificationAppsFragment();
        }
        return new SelectNotificationFilterFragment();
    }

}
