package app.notification

/**
 * Marks the activity that hosts the notification filter pages: the page of apps that still
 * notify attaches its KeyboardHideScrollListener only for such a host.
 */
interface FilterHostActivity
