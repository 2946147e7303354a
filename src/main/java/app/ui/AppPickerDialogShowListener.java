/*
 * Hides the status bar of the dialog's window each time the dialog is shown. Cases 0, 1 and any
 * other kind value all run the same block. On API 30 and later it hides status bars through the
 * window's WindowInsetsController and then passes that controller to
 * ActivityHelper.configureSystemBars. On older versions it sets the fullscreen window flag
 * instead.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import app.tasks.ActivityHelper;

/**
 * Hides the status bar of a dialog when it is shown.
 */
public final class AppPickerDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final int kind;

    public AppPickerDialogShowListener(AlertDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The dialog given to the constructor is used, not the DialogInterface handed to onShow.
        android.app.AlertDialog dialog = this.dialog;
        switch (this.kind) {
            case 0:
            case 1:
            default: {
                if (Build.VERSION.SDK_INT >= 30) {
                    final android.view.Window window = dialog.getWindow();
                    // A dialog without a window has no status bar to hide, so the listener returns
                    // early.
                    if (window == null) {
                        return;
                    }

                    final WindowInsetsController insetsController = window.getInsetsController();
                    if (insetsController != null) {
                        // Hide status bar
                        insetsController.hide(WindowInsets.Type.statusBars());
                        // This runs only after the hide call and only when the window supplied a
                        // controller.
                        ActivityHelper.configureSystemBars(insetsController);
                    }
                } else {
                    final Window window = dialog.getWindow();
                    if (window != null) {
                        // FLAG_FULLSCREEN is passed as both value and mask, so only that one bit changes.
                        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // Hide status bar
                    }
                }

                return;
            }
        }
    }
}
