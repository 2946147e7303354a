package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.net.ConnectivityManager
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity

class DismissOrRetryRunnable : Runnable {
    val kind: Int
    val owner: Any?
    val target: Any?
    val count: Int
    val extra: Any?

    constructor(owner: Any?, target: Any?, count: Int, extra: Any?, kind: Int) : super() {
        this.kind = kind
        this.owner = owner
        this.target = target
        this.count = count
        this.extra = extra
    }

    override fun run() {
        when (kind) {
            0 -> {
                val listener = owner as HoldToConfirmTouchListener
                val a = target as PreferencesFunctionalityActivity
                val dialog: Dialog = extra as AlertDialog
                val i = this.count

                // Only acts once the button has been held for the full time
                if (System.currentTimeMillis() - listener.pressStartTime >= 20000L) {
                    // The hold time is saved before the dialog closes.
                    a.saveHoldTime(i)
                    dialog.dismiss()
                }
            }
            else -> {
                val transportContext = target as c2.j_2
                val callback = extra as Runnable
                val uploader = owner as i2.j_2
                val guard = uploader.f
                try {
                    val eventStore = uploader.c
                    (guard as j2.h).l(C1.p_2(9, eventStore))
                    val activeNetworkInfo = (uploader.a_3.getSystemService("connectivity") as ConnectivityManager)
                        .activeNetworkInfo
                    // Uploads right away when a network is connected. The early return still runs
                    // the finally block.
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                        uploader.a(transportContext, count)
                        return
                    }
                    (guard as j2.h).l(i2.f_2(uploader, transportContext, count))
                } catch (e: k2.a_2) {
                    // On k2.a_2, the upload is handed to uploader.d with the attempt count
                    // increased by one.
                    uploader.d.a(transportContext, count + 1, false)
                } finally {
                    // The callback runs on every path: upload, deferral or failure.
                    callback.run()
                }
            }
        }
    }
}
