package app.launcher;

import android.content.DialogInterface;

import com.belvirio.dumbphonelauncher.applisting.AppListActivity;
import com.belvirio.dumbphonelauncher.menu.DumbSettingsActivity;
import com.belvirio.dumbphonelauncher.menu.FourthMiddleMenuActivity;
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity;
import com.belvirio.dumbphonelauncher.menu.PreferencesAppearanceActivity;
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity;
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity;
import com.belvirio.dumbphonelauncher.menu.ThirdMiddleMenuActivity;
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity;
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity;

/**
 * One listener class serves many dialogs. The kind given at construction picks the case, and the
 * pressed button (which) is ignored, so it can be attached to any button.
 */
public final class DialogDismissListener implements DialogInterface.OnClickListener {
    // Selects the screen this listener was created for; every case closes the dialog.
    public final int kind;

    public DialogDismissListener(int kind) {
        this.kind = kind;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kinds 3–6, 7–8, 9–10 and 12–13 act the same. Any kind outside 0–15, negatives included,
        // falls to the default case.
        switch (this.kind) {
            case 0: {
                boolean state = AppListActivity.isActive;
                dialogInterface.dismiss();
                return;
            }
            case 1: {
                int value = DumbSettingsActivity.ZERO;
                dialogInterface.dismiss();
                return;
            }
            case 2: {
                int value = FourthMiddleMenuActivity.DEFAULT_FLAG;
                dialogInterface.dismiss();
                return;
            }
            case 3: {
                boolean state = MiddleMenuActivity.resumed;
                dialogInterface.dismiss();
                return;
            }
            case 4: {
                boolean state = MiddleMenuActivity.resumed;
                dialogInterface.dismiss();
                return;
            }
            case 5: {
                boolean state = MiddleMenuActivity.resumed;
                dialogInterface.dismiss();
                return;
            }
            case 6: {
                boolean state = MiddleMenuActivity.resumed;
                dialogInterface.dismiss();
                return;
            }
            case 7: {
                int value = PreferencesAppearanceActivity.DEFAULT_FLAG;
                dialogInterface.dismiss();
                return;
            }
            case 8: {
                int value = PreferencesAppearanceActivity.DEFAULT_FLAG;
                dialogInterface.dismiss();
                return;
            }
            case 9: {
                int value = PreferencesFunctionalityActivity.defaultValue;
                dialogInterface.dismiss();
                return;
            }
            case 10: {
                int value = PreferencesFunctionalityActivity.defaultValue;
                dialogInterface.dismiss();
                return;
            }
            case 11: {
                int value = PreferencesFunctionalityActivity.defaultValue;
                // Kinds 11 and 15 cancel rather than dismiss, so an OnCancelListener set on the
                // dialog runs as well. Plain dismiss does not trigger it.
                dialogInterface.cancel();
                return;
            }
            case 12: {
                int value = SecondMiddleMenuActivity.defaultIndex;
                dialogInterface.dismiss();
                return;
            }
            case 13: {
                int value = SecondMiddleMenuActivity.defaultIndex;
                dialogInterface.dismiss();
                return;
            }
            case 14: {
                int value = ThirdMiddleMenuActivity.DEFAULT_FLAG;
                dialogInterface.dismiss();
                return;
            }
            case 15: {
                int value = NotificationFilterActivity.defaultIndex;
                dialogInterface.cancel();
                return;
            }
            default: {
                // Kinds 16 and above share this branch, so adding a new kind means adding a case
                // before the default.
                int value = PurchaseOptionsActivity.DEFAULT_FLAG;
                dialogInterface.dismiss();
                return;
            }
        }
    }
}
