/*
 * Static checks on the default locale and on whether this build is debuggable;
 * isLocaleCheckSkipped is the same test as isDebugBuild.
 */
package obnerel.li.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.Locale;

/**
 * Facts about the device locale and the app build.
 */
public class AppUtils {

    /**
     * The country of the default locale, such as "US"; empty when it has none.
     */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static boolean isDebugBuild(Context context) {
        // FLAG_DEBUGGABLE reflects the manifest's debuggable attribute, which debug builds
        // normally set.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The Chinese locale check is skipped in debug builds.
     */
    public static boolean isLocaleCheckSkipped(Context context) {
        return isDebugBuild(context);
    }
}
