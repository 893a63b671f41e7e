/*
 * Returns a telephony device identifier, or an empty string when READ_PHONE_STATE is not granted
 * or every lookup fails. It tries up to three sources in turn, each wrapped so that any failure
 * just falls through to the next. First it uses getImei by reflection on Android O and later, or a
 * system property below O. Then it calls TelephonyManager.getDeviceId for slot 0, and last it
 * calls getDeviceId by reflection.
 */
package com.elvavo.knoll.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

public abstract class DeviceIdUtil {

    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context ctx) {
        // 检查READ_PHONE_STATE权限
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission none of the lookups are attempted.
            return "";
        }
        
        String value = "";
        try {
            final TelephonyManager tm = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Reflection asks for slot 0; a null result leaves value null, which
                    // TextUtils.isEmpty treats as empty, so the next source is tried.
                    value = (String) tm.getClass().getMethod("getImei", int.class).invoke(tm, 0);
                } else {
                    // 低版本从系统属性读取 IMEI
                    try {
                        Class<?> c = Class.forName("android.os.SystemProperties");
                        Method get = c.getMethod("get", String.class, String.class);
                        // The empty default means a missing property yields an empty string and
                        // falls through to the next source.
                        value = (String) get.invoke(c, "ril.gsm.imei", "");
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Throwable rather than Exception is caught here, so errors as well as exceptions
                // from this call fall through to the last attempt.
                value = tm.getDeviceId(0);
            }
        } catch (Throwable ignored) {
        }
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        // Reset so that a null left by the previous attempt is not returned when this last attempt
        // fails or finds nothing.
        value = "";
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            Object id = tm.getClass().getMethod("getDeviceId", int.class).invoke(tm, 0);
            if (id != null) {
                value = id.toString();
            }
        } catch (Throwable ignored) {
        }
        return value;
    }
}
