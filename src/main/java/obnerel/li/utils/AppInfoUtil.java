/*
 * Reads the app's own PackageInfo for its version name and code. getPackageInfo turns
 * NameNotFoundException into null, and the callers then fall back to "" and 0.
 */
package obnerel.li.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's own package name, version name and version code.
 */
public class AppInfoUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The version name, or "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // versionName can be null when the manifest sets none, so that case also gives "".
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * The version code, or 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 is enough, since the version fields are part of the basic info.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
