/*
 * Coroutine body that empties the activity's cache directory. invoke builds a fresh instance
 * through create and runs invokeSuspend. That calls MainActivity.clearDirectory on the cache
 * directory when it exists and is a directory. Each outcome is logged under the CacheClear tag.
 * The value returned by Log becomes the coroutine's result, boxed as an Integer. Exceptions are
 * caught and logged rather than propagated.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import com.belvirio.dumbphonelauncher.menu.MainActivity;

import java.io.File;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class CacheClearTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public CacheClearTask(MainActivity ctx, Continuation parent) {
        super(2, parent);
        activity = ctx;
    }

    @Override
    public final Continuation create(Object obj, Continuation parent) {
        // Each create call yields a new instance bound to the same activity.
        return new CacheClearTask(activity, parent);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((CacheClearTask) create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Context context = activity;
        // If the resumed result carries a failure, it is rethrown here before any files are
        // touched.
        ResultKt.throwOnFailure(result);
        int logResult;
        try {
            File cacheDir = context.getCacheDir();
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
