/*
 * Coroutine body that publishes the given apps to AppManager.appsLiveData, sorted by label without
 * regard to case. invoke builds a copy through create and runs it at once, returning Unit.
 * sortedWith returns a new list, so the caller's ArrayList keeps its own order.
 */
package app.launcher;

import androidx.lifecycle.MutableLiveData;

import kotlin.ResultKt;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.comparisons.ComparisonsKt;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import kotlinx.coroutines.CoroutineScope;

public final class SortAppsTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ArrayList<AppInfo> $apps;

    public SortAppsTask(ArrayList<AppInfo> apps, Continuation completion) {
        super(2, completion);
        this.$apps = apps;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        SortAppsTask sortAppsTask = (SortAppsTask) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unitValue = Unit.INSTANCE;
        sortAppsTask.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new SortAppsTask(this.$apps, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ResultKt.throwOnFailure(result);
        MutableLiveData mutableLiveData = AppManager.appsLiveData;
        // Lower-casing with Locale.ROOT gives the same order whatever the device language, and
        // "apps" and "Apps" compare equal; the sort is stable, so equal labels keep their input
        // order.
        Function1<AppInfo, Comparable<?>> sortKey = app -> app.getLabel().toLowerCase(Locale.ROOT);
        Comparator<AppInfo> comparator = ComparisonsKt.compareBy(sortKey);
        // setValue must be called on the main thread, unlike the postValue used when adding an
        // app, so this task has to run on a main-thread dispatcher.
        mutableLiveData.setValue(CollectionsKt.sortedWith(this.$apps, comparator));
        return Unit.INSTANCE;
    }
}
