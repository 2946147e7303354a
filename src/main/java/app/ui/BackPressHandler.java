package app.ui;

/**
 * Intercepts back presses.
 */
public final class BackPressHandler extends androidx.activity.OnBackPressedCallback {
    public final int index;

    /**
     * n goes straight to the superclass. index is only stored, and the handler acts the same for
     * every value.
     */
    public BackPressHandler(boolean n, int index) {
        super(n);
        this.index = index;
    }

    private void cancelPending() {

    }

    private void releaseResources() {

    }

    @Override
    public final void handleOnBackPressed() {
        // The back press is consumed without further action.
    }
}
