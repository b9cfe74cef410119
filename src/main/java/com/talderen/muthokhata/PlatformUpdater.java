/*
 * Singleton helpers for app self-update on Android. They check install permission, read the
 * version code and installer, launch the system installer on an APK, and open the unknown-sources
 * settings screen. Each method takes the calling Activity. The two that take a
 * MethodChannel.Result answer it with TRUE on success, or with an error code and the exception's
 * message.
 */
package com.talderen.muthokhata;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class PlatformUpdater {
    public static final PlatformUpdater INSTANCE = new PlatformUpdater();

    private PlatformUpdater() {
    }

    /**
     * Before Android O installs need no per-app permission, so the check is true there. From O on
     * it asks canRequestPackageInstalls.
     */
    public final boolean canInstallPackages(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
    }

    public final int getAppVersionCode(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // From Android P the long version code is cast to int, which keeps only its low 32
            // bits. Any failed lookup reports 0.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns installerPackage, which is "" when the installer is unknown or the lookup fails, and
     * isPlayStore, which is true only for the two listed store package names.
     */
    public final Map<String, Object> getInstallSource(Activity activity) {
        String installerPackageName;
        try {
            PackageManager packageManager = activity.getPackageManager();
            // Android R and later use getInstallSourceInfo, and older versions fall back to
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installerPackageName = packageManager.getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName();
            } else {
                installerPackageName = packageManager.getInstallerPackageName(activity.getPackageName());
            }
        } catch (Exception e) {
            installerPackageName = null;
        }
        return MapsKt.mapOf(new Pair[]{new Pair("installerPackage", installerPackageName == null ? "" : installerPackageName), new Pair("isPlayStore", Objects.equals(installerPackageName, "com.android.vending") || Objects.equals(installerPackageName, "com.google.android.feedback"))});
    }

    public final void installApk(Activity activity, String path, MethodChannel.Result result) {
        try {
            File file = new File(path);
            // Only an existing file whose canonical path lies under the app's cache directory is
            // offered. Canonical paths resolve ".." and links, so a path that leads out of the
            // cache gets "APK not found".
            if (file.exists() && file.getCanonicalPath().startsWith(activity.getCacheDir().getCanonicalPath())) {
                // The authority is the package name plus ".fileprovider", and it must match a
                // FileProvider the app declares.
                Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getApplicationContext().getPackageName() + ".fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer read the content URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
                result.success(Boolean.TRUE);
                return;
            }
            result.error("INSTALL_ERROR", "APK not found", null);
        } catch (Exception e) {
            String localizedMessage = e.getLocalizedMessage();
            result.error("INSTALL_ERROR", localizedMessage != null ? localizedMessage : "", null);
        }
    }

    public final void openInstallPermissionSettings(Activity activity, MethodChannel.Result result) {
        try {
            // Below Android O there is no per-app settings screen to open, so the call only
            // reports TRUE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
            result.success(Boolean.TRUE);
        } catch (Exception e) {
            String localizedMessage = e.getLocalizedMessage();
            result.error("SETTINGS_ERROR", localizedMessage != null ? localizedMessage : "", null);
        }
    }
}
