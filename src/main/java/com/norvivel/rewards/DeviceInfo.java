package com.norvivel.rewards;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.File;

/**
 * Device details sent with each request. Most callers build it before a context is attached, so
 * every getter but bindIds works without one.
 */
public class DeviceInfo {

    private Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public Boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    public Boolean isRooted() {
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    public String getOs() {
        return "Android";
    }

    public String getVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getDevice() {
        return Build.DEVICE;
    }

    /** The app's version name, read through the application, as the given context may not be attached yet. */
    public String getAppVersion() {
        AppController app = AppController.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** This device's id. */
    public String bindIds() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
