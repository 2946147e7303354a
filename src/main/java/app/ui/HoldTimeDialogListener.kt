/*
 * Handles clicks for a hold-time setting in two stages, and which constructor built the listener
 * decides the stage. A kind 0 listener maps the picked row to a hold time. If that time differs
 * from `value`, it builds a confirmation AlertDialog whose wording depends on whether the pick is
 * below the stored "HoldTime" preference. When the pick is not below, the confirm button gets a
 * new kind 1 listener holding the picked time, and clicking it passes that time to saveHoldTime.
 * When the pick is lower, this builder gives the confirm button no listener, and the dialog is
 * passed to ConfirmDialogShowListener when shown.
 */
package app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity

/**
 * `kind` selects the branch in onClick; the primary constructor is private, so `kind` is only set
 * through the two public constructors below.
 */
class HoldTimeDialogListener private constructor(
    val kind: Int,
    val activity: PreferencesFunctionalityActivity,
    val value: Int
) : DialogInterface.OnClickListener {

    /**
     * Same parameter types as the next constructor in the other order: (value, activity) gives
     * kind 0, the row-picking stage, where `value` is the time the pick is compared against.
     */
    constructor(value: Int, activity: PreferencesFunctionalityActivity) : this(
        kind = 0,
        activity = activity,
        value = value
    )

    /**
     * (activity, value) gives kind 1, where `value` is the hold time to save and the clicked index
     * is ignored.
     */
    constructor(activity: PreferencesFunctionalityActivity, value: Int) : this(
        kind = 1,
        activity = activity,
        value = value
    )

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {

            0 -> {
                // Row 0 gives 2, row 1 gives 20 and row 2 gives 60; any other index falls back to
                // 20, which is also the preference default read below.
                var selectedHoldTime = when (which) {
                    0 -> 2
                    1 -> 20
                    2 -> 60
                    else -> 20
                }

                // Picking a time equal to the one passed in does nothing and shows no dialog.
                if (selectedHoldTime != value) {
                    val selectedHoldTimeText =
                        activity.formatHoldTime(selectedHoldTime)

                    val currentHoldTime =
                        activity.getSharedPreferences(
                            "AppPrefs",
                            0
                        ).getInt("HoldTime", 20)

                    val currentHoldTimeText =
                        activity.formatHoldTime(currentHoldTime)

                    // True when the pick is below the stored time: with 20 stored, row 0 (2) makes
                    // it true and row 2 (60) makes it false.
                    val isIncrease =
                        selectedHoldTime < currentHoldTime

                    val baseMessage =
                        if (isIncrease) {
                            activity.getString(
                                R.string.hold_time_confirm_lower,
                                selectedHoldTimeText
                            )
                        } else {
                            activity.getString(
                                R.string.hold_time_confirm_higher,
                                selectedHoldTimeText
                            )
                        }

                    // Text with the currently stored time, used as the label of the negative
                    // button, which only dismisses.
                    val message =
                        activity.getString(
                            R.string.hold_time_extra,
                            currentHoldTimeText
                        )

                    val builder =
                        AlertDialog.Builder(activity)
                            .setMessage(baseMessage)
                            .setNegativeButton(message, null)
                            .setCancelable(true)

                    // Only the not-lower path attaches a listener that saves; in the lower path
                    // nothing here saves the pick.
                    if (isIncrease) {
                        builder.setPositiveButton(
                            "Change",
                            null
                        )
                    } else {
                        builder.setPositiveButton(
                            "Change",
                            HoldTimeDialogListener(
                                activity,
                                selectedHoldTime
                            )
                        )
                    }

                    val confirmDialog =
                        builder.create()

                    confirmDialog.setOnShowListener(
                        ConfirmDialogShowListener(
                            confirmDialog,
                            activity,
                            isIncrease,
                            selectedHoldTime
                        )
                    )

                    confirmDialog.show()
                }
            }

            else -> {
                // Kind 1, reached from the confirm button built above; hands the carried time to
                // the activity to store.
                activity.saveHoldTime(value)
            }
        }
    }
}
