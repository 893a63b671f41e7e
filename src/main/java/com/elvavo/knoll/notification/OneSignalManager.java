/*
 * Wraps the OneSignal SDK. init() starts it once and registers a tap handler and a
 * subscription-state logger. Login and logout pass straight through. Two methods keep the push
 * subscription in line with a stored user preference and, on Android 13+, the system notification
 * permission. The SDK-facing methods return early unless Config.isIncludeOneSignal() is true. A
 * tap either opens WebViewActivity with a deep link read from the payload or goes to a registered
 * OnOneSignalNotificationClickListener, depending on forwardClickToNative.
 */
package com.elvavo.knoll.notification;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.elvavo.knoll.Config;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.bean.NotifyBean;
import com.elvavo.knoll.internal.ErrorLogger;
import com.elvavo.knoll.listener.OnOneSignalNotificationClickListener;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.SpUtil;
import com.elvavo.knoll.utils.ToastUtil;
import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;
import com.onesignal.notifications.INotification;
import com.onesignal.user.subscriptions.PushSubscriptionState;

import org.json.JSONObject;

public final class OneSignalManager {

    /**
     * Searched in this order; the first key holding a non-empty value wins, so a payload carrying
     * both deepLink and url uses deepLink.
     */
    private static final String[] deepLinkKeys = {
            "deep_link", "deepLink", "deeplink",
            "UserClickPush",
            "url", "launchURL", "launchUrl"
    };
    /**
     * Set under the class lock just before SDK setup; an empty App ID returns before it is set, so
     * a later init() can try again.
     */
    private static volatile boolean initialized;
    /**
     * When a notification is tapped, false opens WebViewActivity and true calls clickListener.
     */
    private static volatile boolean forwardClickToNative;
    /**
     * True once setForwardNotificationClickToNative has run; from then on init() stops overwriting
     * forwardClickToNative from Config.
     */
    private static volatile boolean forwardOverridden;
    private static volatile OnOneSignalNotificationClickListener clickListener;

    public static void init() {
        // Done before the include and initialized checks, so the flag follows Config even when
        // OneSignal is disabled or already running.
        if (!forwardOverridden) {
            forwardClickToNative = Config.isOneSignalForwardClickToNative();
        }
        if (!Config.isIncludeOneSignal()) {
            LogUtil.d("OneSignal 未启用，跳过初始化");
            return;
        }
        if (initialized) {
            LogUtil.d("OneSignal 已初始化，跳过重复初始化");
            return;
        }
        Context context = GlobalApplication.getContext();
        String appId = Config.getOneSignalAppId();
        if (TextUtils.isEmpty(appId)) {
            LogUtil.e("OneSignal App ID 为空，无法初始化 SDK");
            return;
        }
        // The unsynchronized check above is only a fast path; this second check under the lock
        // lets just one of several concurrent callers go on to SDK setup.
        synchronized (OneSignalManager.class) {
            if (initialized) {
                return;
            }
            initialized = true;
        }
        if (Config.isDebugMode()) {
            OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);
        }
        LogUtil.d("开始初始化 OneSignal SDK");
        OneSignal.initWithContext(context, appId);
        // 注册点击监听
        OneSignal.getNotifications().addClickListener(event -> {
            // The application context captured at init is reused for every tap; exceptions are
            // logged here so none escape into the SDK callback.
            try {
                handleNotificationClick(context, event.getNotification());
            } catch (Throwable t) {
                ErrorLogger.log(t, new StringBuilder("OneSignal 推送点击处理异常: "));
            }
        });
        // 注册订阅状态监听
        OneSignal.getUser().getPushSubscription()
                .addObserver(state -> {
                    PushSubscriptionState current = state.getCurrent();
                    PushSubscriptionState previous = state.getPrevious();
                    boolean now = current.getOptedIn();
                    // A missing previous state is treated as not opted in.
                    boolean before = previous != null && previous.getOptedIn();
                    String token = current.getToken();
                    LogUtil.d("=== 推送订阅状态变更 ===");
                    LogUtil.d("之前: " + before + " → 现在: " + now);
                    LogUtil.d("订阅ID: " + current.getId());
                    LogUtil.d("Token: " + (token != null ? token : "null"));
                });
        LogUtil.d("OneSignal SDK 初始化完成");
    }

    public static void loginUser(String userId) {
        if (!Config.isIncludeOneSignal()) {
            LogUtil.d("OneSignal 未启用，忽略 loginUser");
            return;
        }
        // Only the include flag is checked, not whether init() has run.
        OneSignal.login(userId);
        LogUtil.d("OneSignal user with userId: " + userId);
    }

    public static void logoutUser() {
        if (!Config.isIncludeOneSignal()) {
            LogUtil.d("OneSignal 未启用，忽略 logoutUser");
            return;
        }
        OneSignal.logout();
        LogUtil.d("OneSignal out user");
    }

    public static boolean isForwardNotificationClickToNative() {
        return forwardClickToNative;
    }

    public static void setForwardNotificationClickToNative(boolean forward) {
        forwardClickToNative = forward;
        forwardOverridden = true;
    }

    public static void setOnNotificationClickListener(OnOneSignalNotificationClickListener listener) {
        clickListener = listener;
    }

    public static void clearOnNotificationClickListener() {
        clickListener = null;
    }

    /**
     * 设置推送通知开关（0=开启 1=关闭）
     */
    public static void setPushNotifications(int status) {
        if (!Config.isIncludeOneSignal()) {
            LogUtil.d("OneSignal 未启用，忽略 setPushNotifications: " + status);
            return;
        }
        Context context = GlobalApplication.getContext();
        boolean userWantsOn = (status == 0);
        // Any nonzero status counts as off, e.g. 2 behaves like 1. The preference is stored before
        // any permission flow, so it records the user's choice even if permission is then refused;
        // with a null context nothing is stored but the opt-in or opt-out below still runs.
        if (context != null) {
            SpUtil.putBoolean(context, SpUtil.KEY_PUSH_USER_ENABLED, userWantsOn);
        }
        if (status != 0) {
            // 用户选择"关闭推送"：仅 optOut，不请求系统权限
            OneSignal.getUser().getPushSubscription().optOut();
            LogUtil.d("OneSignal setPushNotifications: 关闭推送（optOut）");
            return;
        }
        // 用户选择"开启推送"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Android 13 以下无权限概念
            OneSignal.getUser().getPushSubscription().optIn();
            LogUtil.d("OneSignal setPushNotifications: 开启推送（Android 13 以下直接 optIn）");
            return;
        }
        // Android 13+：根据系统权限决定是否 optIn
        boolean sysGranted = OneSignal.getNotifications().getPermission();
        if (sysGranted) {
            OneSignal.getUser().getPushSubscription().optIn();
            LogUtil.d("OneSignal setPushNotifications: 系统权限已授权，开启推送（optIn）");
            return;
        }
        boolean canRequest = OneSignal.getNotifications().getCanRequestPermission();
        // Permission is not granted and the system will no longer prompt, so the user is sent to
        // settings instead.
        if (!canRequest) {
            // 权限被拒绝且无法再次请求：引导用户前往系统设置开启
            LogUtil.d("OneSignal setPushNotifications: 系统权限被拒绝且不可再次请求，请引导用户前往系统设置开启通知");
            ToastUtil.release(GlobalApplication.getContext(), "请在系统设置中开启通知权限");
            // 尝试打开系统通知设置；若失败则跳到应用详情页
            Context ctx = GlobalApplication.getContext();
            // This branch neither opts in nor out; the subscription keeps its current state until
            // the next foreground sync or call.
            if (ctx != null) {
                String pkg = ctx.getPackageName();
                // Only ActivityNotFoundException leads to the app-details fallback; any other
                // failure is just logged.
                try {
                    // 优先：系统通知设置
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        // 兜底：应用详情页
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", pkg, null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                    } catch (Throwable t) {
                        ErrorLogger.log(t, new StringBuilder("跳转系统通知设置失败: "));
                    }
                } catch (Throwable t) {
                    ErrorLogger.log(t, new StringBuilder("跳转系统通知设置失败: "));
                }
            }
            return;
        }
        try {
            // The callback ignores response and re-reads getPermission(), opting in only if the
            // permission is now granted.
            OneSignal.getNotifications().requestPermission(false, Continue.with(response -> {
                boolean granted = OneSignal.getNotifications().getPermission();
                if (granted) {
                    OneSignal.getUser().getPushSubscription().optIn();
                    LogUtil.d("OneSignal setPushNotifications: 用户同意系统权限，开启推送（optIn）");
                } else {
                    // 用户拒绝：保持关闭
                    OneSignal.getUser().getPushSubscription().optOut();
                    LogUtil.d("OneSignal setPushNotifications: 用户拒绝系统权限，保持关闭（optOut）");
                }
            }));
        } catch (Throwable t) {
            // 任何异常：保持关闭
            OneSignal.getUser().getPushSubscription().optOut();
            ErrorLogger.log(t, new StringBuilder("OneSignal setPushNotifications 请求权限异常，保持关闭: "));
        }
    }

    /**
     * App 回到前台时的同步逻辑
     */
    public static void syncPushStateOnForeground() {
        if (!Config.isIncludeOneSignal()) return;
        Context ctx = GlobalApplication.getContext();
        if (ctx == null) return;
        // Nothing happens until KEY_PUSH_USER_ENABLED exists in SP_DATA, so the SDK's own state is
        // left alone before any choice is stored.
        if (!ctx.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE)
                .contains(SpUtil.KEY_PUSH_USER_ENABLED)) return;
        boolean userEnabled = ctx.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE)
                .getBoolean(SpUtil.KEY_PUSH_USER_ENABLED, false);
        if (!userEnabled) {
            // 用户偏好为关闭推送：始终保持 optOut
            OneSignal.getUser().getPushSubscription().optOut();
            LogUtil.d("OneSignal 前台同步: 用户偏好关闭，保持 optOut");
            return;
        }
        // Example: preference on, Android 13+, permission revoked in settings gives optOut; once
        // the user grants it again, the next foreground call opts back in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean sysGranted = OneSignal.getNotifications().getPermission();
            if (!sysGranted) {
                // 系统未开启：即使用户想开，也不能 optIn
                OneSignal.getUser().getPushSubscription().optOut();
                LogUtil.d("OneSignal 前台同步: 系统权限未开启，保持 optOut");
                return;
            }
        }
        // 同时满足：用户偏好开启 + （Android 13+ 且系统权限已开）或 Android 13 以下
        OneSignal.getUser().getPushSubscription().optIn();
        LogUtil.d("OneSignal 前台同步: 系统权限已开启，恢复 optIn");
    }

    private static void handleNotificationClick(Context appContext, INotification notification) {
        if (notification == null) return;
        // 未转发给 Native 时，自行解析 deepLink 并打开 WebView
        if (!forwardClickToNative) {
            // Lookup order is the deepLinkKeys entries in additionalData, then getLaunchURL(); a
            // failure while reading additionalData is logged and still falls through to launchURL.
            String deepLink = null;
            try {
                JSONObject data = notification.getAdditionalData();
                if (data != null) {
                    for (String key : deepLinkKeys) {
                        if (data.has(key)) {
                            // isNull is checked first so a JSON null counts as absent instead of
                            // being read through optString as text.
                            String value = data.isNull(key) ? null : data.optString(key, null);
                            if (!TextUtils.isEmpty(value)) {
                                deepLink = value;
                                break;
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                ErrorLogger.log(t, new StringBuilder("解析 additionalData 失败: "));
            }
            // additionalData 中未找到时才读取 launchURL
            if (deepLink == null) {
                try {
                    String launchUrl = notification.getLaunchURL();
                    if (!TextUtils.isEmpty(launchUrl)) {
                        deepLink = launchUrl;
                    }
                } catch (Throwable t) {
                    ErrorLogger.log(t, new StringBuilder("读取 launchURL 失败: "));
                }
            }
            String title = notification.getTitle();
            String body = notification.getBody();
            // A tap with no link opens nothing; title and body are only used once a link was
            // found.
            if (TextUtils.isEmpty(deepLink)) {
                LogUtil.d("OneSignal 推送点击无 deepLink，自定义跳转忽略");
                return;
            }
            // A null title or body becomes an empty string before the bean is built.
            NotifyBean bean = new NotifyBean(0, 0, 0, title == null ? "" : title, body == null ? "" : body).setDeepLink(deepLink);
            Intent intent = new Intent(appContext, WebViewActivity.class);
            intent.putExtra("EXTRA_DATA", bean);
            intent.putExtra("EXTRA_FROM_NOTIFY", true);
            // NEW_TASK is needed because appContext is not an Activity; CLEAR_TOP removes
            // activities above an existing WebViewActivity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            appContext.startActivity(intent);
        } else {
            // Copied to a local so a concurrent clearOnNotificationClickListener cannot null it
            // between the check and the call; with no listener the tap is dropped.
            OnOneSignalNotificationClickListener listener = clickListener;
            if (listener != null) {
                try {
                    listener.onNotificationClick(notification);
                } catch (Throwable t) {
                    ErrorLogger.log(t, new StringBuilder("OneSignal 通知点击 Native 回调异常: "));
                }
            }
        }
    }
}
