package app.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * AppManager's receiver for installs and uninstalls. PACKAGE_ADDED runs AddInstalledAppTask on the
 * IO dispatcher, which appends the app to the saved list and flags it as new. PACKAGE_REMOVED
 * drops the app from the list, saves the rest, tells the slot menus, and SortAppsTask publishes it sorted on the main
 * thread. An update sends both broadcasts with EXTRA_REPLACING set and changes nothing here.
 */
public final class PackageChangeReceiver extends BroadcastReceiver {

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        String packageName = data != null ? data.getSchemeSpecificPart() : null;
        if (packageName == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        Context appContext = context.getApplicationContext();
        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // Only apps with a launcher activity belong in the list, as in loadAppList.
            if (appContext.getPackageManager().getLaunchIntentForPackage(packageName) == null
                    || packageName.equals("com.belvirio.dumbphonelauncher")) {
                return;
            }
            Log.d("AppManager", "Package added: " + packageName);
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE,
                    CoroutineStart.DEFAULT, new AddInstalledAppTask(appContext, packageName, null));
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            Log.d("AppManager", "Package removed: " + packageName);
            // The shown list is the fullest one (a fresh load is not saved); the saved one stands in
            // before anything was loaded.
            List<AppInfo> current = AppManager.appsLiveData.getValue();
            if (current == null) {
                current = AppManager.INSTANCE.readSavedApps(appContext);
            }
            ArrayList<AppInfo> apps = new ArrayList<>();
            for (AppInfo app : current) {
                if (!packageName.equals(app.getPackageName())) {
                    apps.add(app);
                }
            }
            AppManager.INSTANCE.saveApps(appContext, apps);
            // The open slot menus clear every slot that held the removed app.
            appContext.sendBroadcast(new Intent("com.belvirio.dumbphonelauncher.APP_UNINSTALLED")
                    .setPackage(appContext.getPackageName()).putExtra("packageName", packageName));
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE,
                    CoroutineStart.DEFAULT, new SortAppsTask(apps, null));
        }
    }
}
