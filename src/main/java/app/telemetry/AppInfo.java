/*
 * Gathers package metadata and build tags for telemetry and formats them as a positional
 * JSON-style array. The constructor fills fields from the package manager. Entries in the shared
 * proxy settings extras then override sdkVersion, buildId, referral, channel and productCode, with
 * each field's current value as the fallback. If package info cannot be read, every field keeps
 * its initializer.
 */
package app.telemetry;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Locale;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.ProxySettings;
import nu.bi.binuproxy.Util;

public class AppInfo {

     public String appId = "";
     public String versionCode = "";
     public String versionName = "";
     public String sdkVersion = "1.2.1";
     public long apkSize = 0;
     public long lastUpdateTime = 0;
     public long firstInstallTime = 0;
     public String channel = "";
     public String label = "";
    public String buildId = "0";
    public String referral = "";
    public String productCode = "SW";


    public AppInfo(Context context) {

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Throwable ex) {
        }
        if (packageInfo != null) {
           ProxySettings bpSettings = BinuProxy.getSettings();
            appId = Integer.toString(BinuProxy.getBinuAppId());
            versionCode = Integer.toString(packageInfo.versionCode);
            versionName = packageInfo.versionName;
            sdkVersion = Util.getOrDefault(bpSettings.mExtras, "versionTag", sdkVersion);
            // Install and update times arrive in milliseconds and are stored in whole seconds,
            // e.g. 1500000000999 becomes 1500000000.
            lastUpdateTime = packageInfo.lastUpdateTime / 1000;
            firstInstallTime = packageInfo.firstInstallTime / 1000;

            String apkFilePath;
            ApplicationInfo info;
            try {
                info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                apkFilePath = info.publicSourceDir;
                File apkFile = new File(apkFilePath);
                // File.length returns 0 for a file that does not exist, and a missing package
                // skips this step, so apkSize stays 0 in both cases.
                apkSize = apkFile.length();

            } catch (PackageManager.NameNotFoundException e) {
            }

            buildId = Util.getOrDefault(bpSettings.mExtras, "buildId", buildId);
            referral = Util.getOrDefault(bpSettings.mExtras, "referral", referral);
            channel = Util.getOrDefault(bpSettings.mExtras, "channel", channel);
            productCode = Util.getOrDefault(bpSettings.mExtras, "productCode", productCode);
        }
    }

    @Override
    public String toString() {
        // Locale.US keeps the %d numbers in ASCII digits. String fields pass through
        // Util.jsonEncode while the three numbers appear unquoted: twelve entries in a fixed order
        // that readers match by position.
        return String.format(Locale.US, "[%s, %s, %s, %d, %d, %d, %s, %s, %s, %s, %s, %s]",
                Util.jsonEncode(appId), Util.jsonEncode(versionCode), Util.jsonEncode(versionName),
                apkSize, lastUpdateTime, firstInstallTime,
                Util.jsonEncode(channel), Util.jsonEncode(label), Util.jsonEncode(sdkVersion),
                Util.jsonEncode(buildId), Util.jsonEncode(referral), Util.jsonEncode(productCode));
    }
}
