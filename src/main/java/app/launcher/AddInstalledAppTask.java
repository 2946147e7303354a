/*
 * Coroutine body that adds one package to the app list. It looks up the package's label through
 * PackageManager, appends a new AppInfo to the current list, publishes that list through
 * AppManager.appsLiveData and saves it. It then records the package in the "AppPrefs" preferences
 * as newly installed. invoke builds a fresh copy via create and runs invokeSuspend once, returning
 * Unit. Any exception, such as PackageManager.NameNotFoundException for an unknown package,
 * escapes unwrapped through sneakyThrow before the list or the preferences change.
 */
package app.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import kotlin.ResultKt;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.CoroutineScope;


public final class AddInstalledAppTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Context $context;
    public final String $packageName;

    public AddInstalledAppTask(Context context, String packageName, Continuation completion) {
        super(2, completion);
        this.$context = context;
        this.$packageName = packageName;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // create copies the captured context and package name into a new instance, so each
        // invocation runs on its own object, and the value from invokeSuspend is discarded.
        AddInstalledAppTask addInstalledAppTask = (AddInstalledAppTask) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unitValue = Unit.INSTANCE;
        addInstalledAppTask.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new AddInstalledAppTask(this.$context, this.$packageName, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            String packageNames;
            Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
            ResultKt.throwOnFailure(result);
            AppManager appManager = AppManager.INSTANCE;
            String packageName = this.$packageName;
            Context context = this.$context;
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            String label = packageManager.getApplicationLabel(applicationInfo).toString();
            AppInfo appInfo = new AppInfo(label, packageName, true, false, false, false);
            // The shown list is the fullest one (a fresh load is not saved); the saved one stands in
            // before anything was loaded, as in PackageChangeReceiver's removal.
            // The entry is appended without checking for an existing one, so a repeated call for
            // the same package can store it twice.
            List<AppInfo> shown = AppManager.appsLiveData.getValue();
            ArrayList apps = new ArrayList(shown != null ? shown : appManager.readSavedApps(context));
            apps.add(appInfo);
            // postValue hands the list to observers later and can be called from any thread, while
            // saveApps writes the same list object right away.
            AppManager.appsLiveData.postValue(apps);
            appManager.saveApps(context, apps);
            // Record the package among the newly installed ones.
            SharedPreferences sharedPreferences = context.getSharedPreferences("AppPrefs", 0);
            String string = sharedPreferences.getString("NewAppPackageNames", "");
            // An empty stored string means nothing is pending, so the name is stored alone;
            // otherwise it is appended after a comma, so "a" followed by "b" becomes "a,b".
            if (string != null && string.length() == 0) {
                packageNames = packageName;
            } else {
                packageNames = string + "," + packageName;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The flag and the name list go through one editor and are applied together, and apply
            // writes them to disk asynchronously.
            editor.putBoolean("NewAppInstalled", true);
            editor.putString("NewAppPackageNames", packageNames);
            editor.apply();
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception, checked ones included, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
