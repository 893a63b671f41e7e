/*
 * Static helpers for the app's native side. They lock the window to fullscreen or to an
 * orientation, and they read the version, ids, location and VPN state. getDeviceInfo ties most of
 * them together: it calls getAndroidId, isVpnEnabled, the device id helper and the cutout helper,
 * and builds one JSON string for the entry URL. It never throws, so a failure leaves a partly
 * filled object. getStableAdvertisingId binds a service and blocks, so it must run off the main
 * thread.
 */
package com.elvavo.knoll.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.elvavo.knoll.internal.BinderConnection;
import com.elvavo.knoll.internal.DeviceIdUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * 设备、窗口与编码相关的工具方法。
 */
public abstract class AppUtil {

    /** 隐藏状态栏与导航栏（沉浸式） */
    public static void setFullScreen(Activity activity) {
        // A finishing or detached activity may have no window; returning quietly spares callers a
        // null check.
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        // IMMERSIVE_STICKY lets a swipe show the bars briefly and then hides them again on its
        // own. The LAYOUT flags lay content out as if the bars were absent, so it does not jump
        // when they appear.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * @param orientation Configuration.ORIENTATION_PORTRAIT / ORIENTATION_LANDSCAPE；其他值不锁定方向
     */
    public static void setScreenOrientation(Activity activity, int orientation) {
        if (activity == null) {
            return;
        }
        // Landscape uses the sensor variant, so both landscape sides follow the device, while
        // portrait stays fixed upright. Any other value, such as ORIENTATION_UNDEFINED (0), clears
        // the lock.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public static String getAppVersion(Context context) {
        try {
            // Flags 0 asks for no extra package data. A missing package and a null versionName
            // both end as an empty string, never null.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Settings.Secure can return null, so the empty string keeps the JSON value and callers
        // free of nulls.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : "";
    }

    /** 设备信息 JSON，拼入入口 URL 的 {deviceInfo} */
    public static String getDeviceInfo(Context context) {
        // Keys are added one by one inside a single try. An exception after, say, the screen size
        // leaves the earlier keys in place, and the JSON is still returned.
        JSONObject info = new JSONObject();
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Read from the current configuration so the cutout helper judges bounds against the
            // screen as it is turned now.
            int orientation = context.getResources().getConfiguration().orientation;
            info.put("deviceBrand", Build.BRAND);
            info.put("systemModel", Build.MODEL);
            info.put("systemVersion", Build.VERSION.RELEASE);
            info.put("sdkInt", Build.VERSION.SDK_INT);
            info.put("language", Locale.getDefault().toLanguageTag());
            info.put("timeZone", TimeZone.getDefault().getID());
            info.put("screenWidth", metrics.widthPixels);
            info.put("screenHeight", metrics.heightPixels);
            info.put("density", metrics.density);
            info.put("androidId", getAndroidId(context));
            info.put("deviceId", DeviceIdUtil.getDeviceId(context));
            // Stored as 1 or 0 rather than a boolean, since that is what isVpnEnabled returns.
            info.put("vpn", isVpnEnabled(context));
            // Cutout data needs an Activity, so an application context simply omits
            // display_cutout.
            if (context instanceof Activity) {
                JSONObject cutout = DisplayCutoutUtil.getCutoutInfo((Activity) context, orientation);
                if (cutout != null) {
                    info.put("display_cutout", cutout);
                }
            }
        } catch (Exception e) {
            LogUtil.e("getDeviceInfo error: " + e.getMessage());
        }
        return info.toString();
    }

    /** 当前时间，格式 yyyy-MM-dd HH:mm:ss */
    public static String getCurrentTime() {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        // Locale.US keeps the digits ASCII whatever the device language, and the time uses the
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * 通过绑定 Google Play 服务的广告 ID 服务读取广告 ID；不能在主线程调用。
     * 服务不存在、超时或用户限制广告跟踪时返回空字符串。
     */
    public static String getStableAdvertisingId(Context context) throws Exception {
        if (context == null) {
            return "";
        }
        try {
            // Flag 0 makes this only an existence check for the Play services package.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            // No Google Play services on the device, so there is no advertising id service.
            return "";
        }
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        BinderConnection connection = new BinderConnection();
        // A false return means nothing was bound, so there is nothing to unbind and the method
        // returns before the try.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return "";
        }
        connection.bound = true;
        try {
            // Blocks for at most 5 seconds waiting for a binder in the connection's queue. A
            // timeout gives null and an empty result, and the finally block still unbinds.
            IBinder binder = (IBinder) connection.binderQueue.poll(5, TimeUnit.SECONDS);
            if (binder == null) {
                return "";
            }
            String descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
            // FIRST_CALL_TRANSACTION calls the first method of the remote interface named by
            // descriptor; its reply is read as one string.
            String id = transactString(binder, descriptor, IBinder.FIRST_CALL_TRANSACTION);
            return id != null ? id : "";
        } finally {
            // Runs on every path after a successful bind, including a timeout or a failed
            // transaction, so the connection is not leaked.
            context.unbindService(connection);
            connection.bound = false;
        }
    }

    private static String transactString(IBinder binder, String descriptor, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token goes first so the remote side can check which interface the
            // caller means.
            data.writeInterfaceToken(descriptor);
            binder.transact(code, data, reply, 0);
            // Rethrows an exception the remote side wrote into the reply before the string is
            // read; the throws clause passes it up.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels come from a pool, so they are recycled even when transact or
            // readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    /** 1 表示当前网络走 VPN，0 表示没有 */
    public static int isVpnEnabled(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return 0;
            }
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network != null ? cm.getNetworkCapabilities(network) : null;
            // Only the active network is checked. No network or no capabilities counts as 0, and
            // so does any exception, such as a missing permission.
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** {纬度, 经度}；无定位权限或无位置时为 {0, 0} */
    @SuppressLint("MissingPermission")
    public static double[] getGpsValue(Context context) {
        double[] value = new double[]{0, 0};
        // The early return needs both permissions denied; either fine or coarse alone is enough to
        // go on.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return value;
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // Only enabled providers are asked, and the newest location by time wins. With equal
            // times the first one found is kept, because the comparison is strict.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                value[0] = best.getLatitude();
                value[1] = best.getLongitude();
            }
        } catch (Exception e) {
            // A failure is logged and the zero pair is returned, the same answer as having no
            // permission.
            LogUtil.e("getGpsValue error: " + e.getMessage());
        }
        return value;
    }

    /**
     * 刘海类型：none（无遮挡区域）、multiple（多块）、side（贴左右边）、hole（挖孔，近似方形）、notch（宽刘海）。
     */
    public static String getCutoutType(JSONArray bounds, int safeInsetLeft, int safeInsetTop, int safeInsetRight, int safeInsetBottom, int orientation) {
        // Checks run in this order: no rect, more than one, an unreadable first entry, insets only
        // at the sides, then shape.
        if (bounds == null || bounds.length() == 0) {
            return "none";
        }
        if (bounds.length() > 1) {
            return "multiple";
        }
        JSONObject rect = bounds.optJSONObject(0);
        if (rect == null) {
            return "unknown";
        }
        int width = rect.optInt("right") - rect.optInt("left");
        int height = rect.optInt("bottom") - rect.optInt("top");
        // A cutout with insets only on the left or right, and none at top or bottom, counts as
        // side whatever its size.
        if ((safeInsetLeft > 0 || safeInsetRight > 0) && safeInsetTop == 0 && safeInsetBottom == 0) {
            return "side";
        }
        // Integer math decides the shape. An 80×80 rect gives 80 <= 120, so hole; 400×80 gives 400
        // <= 120, false, so notch; a height of 81 gives 243/2 = 121.
        return width <= height * 3 / 2 ? "hole" : "notch";
    }

    /** 后端下发的入口 URL 与路由配置是 Base64 编码的 UTF-8 文本 */
    public static String decodeToString(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        // trim drops surrounding whitespace such as a trailing newline, and Base64.DEFAULT still
        // accepts line breaks inside. Malformed input makes Base64.decode throw
        // IllegalArgumentException, which is not caught here.
        return new String(Base64.decode(encoded.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * 代码内隐藏字符串的辅助方法。这里不做解码：按原样把字节转成字符串，空数组得到空字符串。
     */
    public static String transOnce(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        // ISO-8859-1 maps each byte to the char of the same value 0–255, so no byte is lost or
        // replaced as with invalid UTF-8.
        return new String(data, StandardCharsets.ISO_8859_1);
    }
}
