package app.launcher;

import androidx.lifecycle.MutableLiveData;

import collections.CollectionUtilsKt;

import continuation.ResumeHandle;

import core.UnitValue;

import functions.TwoArgFunction;

import intrinsics.SuspendState;

import java.util.ArrayList;

import kotlinx.coroutines.CoroutineScope;

import ordering.SortComparator;

import sorting.SortKey;

import suspending.SuspendBody;

import util.Throwable_UtilsKt;

/**
 * Coroutine body that publishes the given apps, sorted, into the shared apps LiveData.
 */
public final class SortAppsTask extends SuspendBody implements TwoArgFunction {
    public final ArrayList<AppInfo> $apps;

    public SortAppsTask(ArrayList<AppInfo> apps, ResumeHandle completion) {
        super(2, completion);
        this.$apps = apps;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        SortAppsTask sortAppsTask = (SortAppsTask) create((CoroutineScope) scope, (ResumeHandle) continuation);
        UnitValue unitValue = UnitValue.INSTANCE;
        sortAppsTask.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final ResumeHandle create(Object value, ResumeHandle completion) {
        return new SortAppsTask(this.$apps, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        SuspendState suspended = SuspendState.COROUTINE_SUSPENDED;
        Throwable_UtilsKt.throwIfFailure(result);
        MutableLiveData mutableLiveData = AppManager.appsLiveData;
        SortKey sortKey = new SortKey(4);
        SortComparator comparator = new SortComparator(3, sortKey);
        // setValue must run on the main thread, so this body needs a main-thread dispatcher.
        // AddInstalledAppTask uses postValue instead.
        mutableLiveData.setValue(CollectionUtilsKt.sorted(this.$apps, comparator));
        return UnitValue.INSTANCE;
    }
}
