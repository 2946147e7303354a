package app.ui;

import android.content.Context;
import android.util.Log;

import com.belvirio.dumbphonelauncher.menu.MainActivity;

import java.io.File;

import kotlinx.coroutines.CoroutineScope;

/**
 * A coroutine block that empties the app cache directory. It returns the result of the log call it
 * made.
 */
public final class CacheClearTask extends M3.j_2 implements T3.e_2 {
    public final MainActivity activity;

    public CacheClearTask(MainActivity ctx, K3.e_2 parent) {
        super(2, parent);
        activity = ctx;
    }

    @Override
    public final K3.e_2 create(Object obj, K3.e_2 parent) {
        return new CacheClearTask(activity, parent);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((CacheClearTask) create((CoroutineScope) p1, (K3.e_2) p2)).invokeSuspend(F3.n_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Context context = activity;
        B1.A_2.b0(result);
        int logResult;
        try {
            File cacheDir = context.getCacheDir();
            // A null or non-directory cache only logs, and nothing is deleted.
            if (cacheDir != null && cacheDir.isDirectory()) {
                MainActivity.clearDirectory(cacheDir);
                logResult = Log.d("CacheClear", "Cache cleared successfully.");
            } else {
                logResult = Log.d("CacheClear", "No cache directory found or it's not a directory.");
            }
        } catch (Exception e) {
            logResult = Log.e("CacheClear", "Error clearing app cache", e);
        }

        return Integer.valueOf(logResult);
    }
}
