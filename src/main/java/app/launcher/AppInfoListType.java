/*
 * Gson TypeToken that captures List<? extends AppInfo> so deserialization keeps the element type.
 */
package app.launcher;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class AppInfoListType extends TypeToken<List<? extends AppInfo>> {
}
