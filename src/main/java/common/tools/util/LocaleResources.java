/*
 * Looks up a named drawable or string in the host package's resources, fetching those resources
 * anew on every call. A missing package gives null resources and id 0, and both getters turn that
 * into null.
 */
package common.tools.util;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Drawables and strings of the installed Locale host app, so the plug-in screen looks like the
 * host. Each getter returns null when the host app or the resource is absent.
 */
public class LocaleResources {
    private static final String HOST_PACKAGE = "com.twofortyfouram.locale";

    public static Drawable getDrawable(PackageManager pm, String name) {
        Resources res = getHostResources(pm);
        // getIdentifier answers 0 for an unknown name, the same value used when the package is
        // missing, so one check covers both cases.
        int id = res == null ? 0 : res.getIdentifier(name, "drawable", HOST_PACKAGE);
        return id == 0 ? null : res.getDrawable(id);
    }

    public static String getString(PackageManager pm, String name) {
        Resources res = getHostResources(pm);
        int id = res == null ? 0 : res.getIdentifier(name, "string", HOST_PACKAGE);
        return id == 0 ? null : res.getString(id);
    }

    private static Resources getHostResources(PackageManager pm) {
        try {
            return pm.getResourcesForApplication(HOST_PACKAGE);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
