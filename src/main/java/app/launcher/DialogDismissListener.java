/*
 * One click listener class shared by many dialogs, with kind choosing the case. Every value closes
 * the dialog: 11 and 15 use cancel, and all others, including values with no case of their own,
 * use dismiss. The which argument is never read, so any button of a dialog closes it the same way.
 * Because cancel also triggers the dialog's cancel listener, the case picked for a kind decides
 * whether that listener fires.
 */
package app.launcher;

import android.content.DialogInterface;

import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity;
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    // Selects the screen this listener was created for; every case closes the dialog.
    public final int kind;

    public DialogDismissListener(int kind) {
        this.kind = kind;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0: {
                dialogInterface.dismiss();
                return;
            }
            case 1: {
                dialogInterface.dismiss();
                return;
            }
            case 2: {
                dialogInterface.dismiss();
                return;
            }
            case 3: {
                dialogInterface.dismiss();
                return;
            }
            case 4: {
                dialogInterface.dismiss();
                return;
            }
            case 5: {
                dialogInterface.dismiss();
                return;
            }
            case 6: {
                dialogInterface.dismiss();
                return;
            }
            case 7: {
                dialogInterface.dismiss();
                return;
            }
            case 8: {
                dialogInterface.dismiss();
                return;
            }
            case 9: {
                dialogInterface.dismiss();
                return;
            }
            case 10: {
                dialogInterface.dismiss();
                return;
            }
            case 11: {
                // cancel, unlike dismiss, notifies the dialog's OnCancelListener before closing
                // it.
                dialogInterface.cancel();
                return;
            }
            case 12: {
                dialogInterface.dismiss();
                return;
            }
            case 13: {
                dialogInterface.dismiss();
                return;
            }
            case 14: {
                dialogInterface.dismiss();
                return;
            }
            case 15: {
                int value = NotificationFilterActivity.defaultIndex;
                // Like case 11, this case cancels instead of dismissing.
                dialogInterface.cancel();
                return;
            }
            // Any kind below 0 or above 15 lands here and is dismissed.
            default: {
                int value = PurchaseOptionsActivity.DEFAULT_FLAG;
                dialogInterface.dismiss();
                return;
            }
        }
    }
}
