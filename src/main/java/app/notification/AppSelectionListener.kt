package app.notification

/**
 * Marks a host activity whose app lists want the keyboard hidden while they scroll: the filtered
 * apps page attaches its KeyboardHideScrollListener only for such a host.
 */
interface AppSelectionListener
