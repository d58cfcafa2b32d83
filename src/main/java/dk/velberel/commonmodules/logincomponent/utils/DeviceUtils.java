package dk.velberel.commonmodules.logincomponent.utils;

import android.os.Build;

public class DeviceUtils {

    /**
     * The device's maker and model, e.g. "samsung SM-G960F".
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
