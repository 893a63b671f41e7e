package com.elvavo.knoll.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {
    /**
     * 读取缓存数据
     *
     * @param context 上下文环境
     * @param key     缓存键
     * @return 缓存值
     */
    public static boolean getBoolean(Context context, String key) {
        return context.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * 读取缓存数据
     *
     * @param context 上下文环境
     * @param key     缓存键
     * @return 缓存值
     */
    public static float getFloat(Context context, String key) {
        return context.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE).getFloat(key, 0);
    }

    /**
     * 读取缓存数据
     *
     * @param context 上下文环境
     * @param key     缓存键
     * @param defaultValue 默认值
     * @return 缓存值
     */
    public static int getInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    /**
     * 读取缓存数据
     *
     * @param context 上下文环境
     * @param key     缓存键
     * @return 缓存值
     */
    public static long getLong(Context context, String key) {
        return context.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE).getLong(key, 0);
    }

    /**
     * 是否包含此key
     *
     * @param context 上下文环境
     * @param key     缓存键
     * @return 是否包含
     */
    public static boolean isContainKey(Context context, String key) {
        return context.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE).contains(key);
    }

    /**
     * 设置缓存数据
     *
     * @param context 上下文
     * @param key     缓存键
     * @param value   缓存值
     */
    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("SP_DATA", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * 设置缓存数据
     *
     * @param context 上下文
     * @param key     缓存键
     * @param value   缓存值
     */
    public static void putFloat(Context context, String key, float value) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("SP_DATA", Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * 设置缓存数据
     *
     * @param context 上下文
     * @param key     缓存键
     * @param value   缓存值
     */
    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("SP_DATA", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * 设置缓存数据
     *
     * @param context 上下文
     * @param key     缓存键
     * @param value   缓存值
     */
    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("SP_DATA", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * 读取缓存数据
     *
     * @param context 上下文环境
     * @param key     缓存键
     * @return 缓存值
     */
    public static String getString(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE);
        String value = prefs.getString(key, "");
        if (value == null || value.isEmpty()) {
            if (KEY_ENTRY_URL.equals(key)) {
                value = prefs.getString(entryUrlKey, "");
            } else if (KEY_LAST_ROUTE_URL.equals(key)) {
                value = prefs.getString(lastRouteUrlKey, "");
            }
        }
        return value;
    }

    /**
     * 设置缓存数据
     *
     * @param context 上下文
     * @param key     缓存键
     * @param value   缓存值
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("SP_DATA", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static final String KEY_CONFIG_INFO = "KEY_CONFIG_INFO";
    public static final String KEY_ENTRY_URL = "KEY_ENTRY_URL";
    public static final String KEY_LAST_ROUTE_URL = "KEY_LAST_ROUTE_URL";
    private static final String entryUrlKey = AppUtil.transOnce(new byte[]{});
    private static final String lastRouteUrlKey = AppUtil.transOnce(new byte[]{});
    public static final String KEY_GET_CONFIG_TIME = "KEY_GET_CONFIG_TIME";
    public static final String KEY_CONFIG_LOADED = "KEY_CONFIG_LOADED";
    public static final String KEY_RELOAD = "KEY_RELOAD";
    public static final String KEY_PUSH_USER_ENABLED = "KEY_PUSH_USER_ENABLED";
    public static final String KEY_NOTIFICATION_PERMISSION_DENIED = "KEY_NOTIFICATION_PERMISSION_DENIED";
    public static final String ADJUST_INFO_KEY= "has_entered_adjust";
    public static final String ADJUST_AD_ID_KEY= "has_entered_adId";

}
