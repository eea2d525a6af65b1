/*
 * Gathers device and package facts into one lazily created shared object: device model, OS
 * release, installer package, a hex hash of the first signing certificate, and version code and
 * name. All of these are read once in the constructor and kept for the life of the process.
 * Edition and version-tag queries, by contrast, ask LicenseManager on every call, so a licence
 * change shows up at once without rebuilding this object.
 */
package com.cylenex.syncapp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cylenex.util.HexEncoder;

import java.security.MessageDigest;

public class AppInfo {

    private static AppInfo instance;

    private Context appContext;

    String deviceModel;
    String osVersion;
    String installerPackage;
    String signature;

    int versionCode;
    String versionName;

    private AppInfo(Context context) {
        appContext = context.getApplicationContext();

        deviceModel = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;

        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        installerPackage = pm.getInstallerPackageName(packageName);
        // Stays null when the hash can't be computed; see computeSignatureHash.
        signature = computeSignatureHash(context, packageName);

        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // Fallback values mark a package lookup failure, so the version tag becomes
            // "unknown/-1".
            versionCode = -1;
            versionName = "unknown";
        }
    }

    /**
     * Only the first caller's context is used to build the instance; contexts passed on later
     * calls are ignored.
     */
    public static AppInfo getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfo(context);
        }
        return instance;
    }

    public boolean isPro()
    {
        return LicenseManager.getInstance(appContext).isUnlocked();
    }

    public static String getEdition(Context context)
    {
        return getInstance(context).isPro() ? "Pro" : "Free";
    }

    public String getVersionTag() {
        // Joins name and code with slashes, and adds "/pro" when unlocked; for example, name "2.1"
        // and code 45 give "2.1/45/pro".
        String versionTag = versionName + "/" + versionCode;
        if (isPro()) {
            versionTag += "/pro";
        }
        return versionTag;
    }

    /**
     * Hashes the first signature's bytes with the "SHA" digest and hex-encodes the result. Returns
     * null if there are no signatures or if any step throws, because the catch swallows every
     * exception.
     */
    private static String computeSignatureHash(Context context, String packageName) {
        final String SHA = "SHA";
        String signatureHash = null;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            MessageDigest md = MessageDigest.getInstance(SHA);
            if (packageInfo.signatures.length != 0) {
                md.update(packageInfo.signatures[0].toByteArray());
                byte[] digest = md.digest();
                signatureHash = HexEncoder.encode(digest);
            }
        } catch (Exception ex) {
        }

        return signatureHash;
    }

}
