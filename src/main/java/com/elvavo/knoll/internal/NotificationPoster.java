/*
 * Builds and posts a local notification that opens WebViewActivity with the NotifyBean attached.
 * It returns early for a null bean or, on Android 13 and later, when notification permission is
 * missing; otherwise it first reports a send event with the notify id and time, then picks one of
 * four channel ids from the sound and vibrate flags. On Android 8 and later the matching channel
 * is created with those settings, while older versions put them in builder defaults. A bean with a
 * big image URL is posted at once and then handed to NotificationImageTarget; otherwise it is
 * posted once with expanded text.
 */
package com.elvavo.knoll.internal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.google.gson.Gson;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.bean.NotifyBean;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.OkhttpUtil;
import com.elvavo.knoll.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 站内信推送发送：权限检查 -> 日志事件上报 -> channelId 选择 -> Builder + Intent -> Notification 构建。发送入口：{@link #post}。
 */
public abstract class NotificationPoster {

    /**
     * 发送本地通知
     *
     * @param context 上下文
     * @param notifyBean 通知信息
     */
    public static void post(Context context, NotifyBean notifyBean) {
        if (notifyBean == null) return;
        // 1. 检查权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Permission is checked against the application context, not the context passed in.
            if (ActivityCompat.checkSelfPermission(
                            GlobalApplication.getContext(), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                LogUtil.d("用户未授予通知权限");
                return;
            }
        }
        // 2. 上报发送通知事件
        String adId = SpUtil.getString(context, SpUtil.ADJUST_AD_ID_KEY);
        String packageName = context.getPackageName();
        String version = AppUtil.getAppVersion(context);
        String eventName = OkhttpUtil.EVENT_SEND_NOTIFICATION;
        org.json.JSONObject eventObj = new org.json.JSONObject();
        try {
            new Gson().toJson(notifyBean);
            eventObj.put("notifyId", notifyBean.getNotifyId());
            // A JSONException is only logged, and the partly filled object is still sent.
            eventObj.put("notify_time", AppUtil.getCurrentTime());
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
        }
        // The event is sent before the notification is built, so it goes out even if building or
        // posting later fails.
        OkhttpUtil.sendLog(adId, packageName, version, eventName, eventObj.toString());

        String channelId;
        // Each sound and vibrate pair gets its own channel id because an app cannot change a
        // channel's sound or vibration after creating it; example: sound on and vibrate off
        // selects the _S channel.
        if (notifyBean.isEnableSound() && notifyBean.isEnableVibrate()) {
            channelId = "MyChannel-CHANNEL_SV";
        } else if (notifyBean.isEnableSound()) {
            channelId = "MyChannel-CHANNEL_S";
        } else if (notifyBean.isEnableVibrate()) {
            channelId = "MyChannel-CHANNEL_V";
        } else {
            channelId = "MyChannel-CHANNEL_N";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        // 兼容 android 版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(channelId, "MyChannel", NotificationManager.IMPORTANCE_DEFAULT);
            AudioAttributes audioAttributes =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

            channel.setSound(
                    notifyBean.isEnableSound() ? Settings.System.DEFAULT_NOTIFICATION_URI : null,
                    audioAttributes);
            channel.enableVibration(notifyBean.isEnableVibrate());
            // Creating a channel whose id already exists keeps the sound and vibration it was
            // first created with.
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        } else {
            // Before Android 8 these settings are applied per notification; example: both enabled
            // gives DEFAULT_SOUND | DEFAULT_VIBRATE.
            int defaults = 0;
            if (notifyBean.isEnableSound()) defaults |= Notification.DEFAULT_SOUND;
            if (notifyBean.isEnableVibrate()) defaults |= Notification.DEFAULT_VIBRATE;
            builder.setDefaults(defaults);
        }

        // ----------- Intent 构建 -----------
        Intent intent = new Intent(context, WebViewActivity.class);
        // putExtra only accepts the bean if NotifyBean is Parcelable or Serializable.
        intent.putExtra("EXTRA_DATA", notifyBean);
        intent.putExtra("EXTRA_FROM_NOTIFY", true);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP brings an
        // existing WebViewActivity in the task forward and closes the activities above it.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE is required from Android 12; UPDATE_CURRENT replaces the extras of an
        // existing pending intent with the same request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // The notify id is both request code and notification id, so posting the same id again
        // updates that notification and its intent rather than adding another.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notifyBean.getNotifyId(), intent, flags);

        // 应用没有图标时使用系统默认图标
        int iconRes = context.getApplicationInfo().icon;
        // An icon value of 0 means the app declares no icon.
        int smallIcon = iconRes != 0 ? iconRes : android.R.drawable.ic_dialog_info;
        builder.setSmallIcon(smallIcon);

        builder.setContentTitle(notifyBean.getTitle());
        builder.setContentText(notifyBean.getContent());
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        if (!TextUtils.isEmpty(notifyBean.getBigImageUrl())) {
            NotificationCompat.BigPictureStyle bigPictureStyle =
                    new NotificationCompat.BigPictureStyle();
            // The first post shows the picture style with no bitmap set.
            bigPictureStyle.bigPicture((Bitmap) null);
            bigPictureStyle.bigLargeIcon((Bitmap) null);
            builder.setStyle(bigPictureStyle);

            // 先发一次初始通知
            NotificationManagerCompat.from(context).notify(notifyBean.getNotifyId(), builder.build());

            // 异步加载图片
            RequestBuilder<Bitmap> request =
                    Glide.with(context)
                            .asBitmap()
                            .load(notifyBean.getBigImageUrl())
                            .override(1024 * 1, 512 * 1)
                            .format(DecodeFormat.PREFER_RGB_565)
                            .disallowHardwareConfig();

            // The target gets the same builder and bean used for the first post. The image is
            // requested at 1024x512 in RGB_565 with hardware bitmaps disallowed; at two bytes per
            // pixel that is about 1 MiB, half of ARGB_8888.
            request.into(new NotificationImageTarget(builder, context, notifyBean));
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            // Expanded text repeats the content so long messages are not cut to one line.
            bigTextStyle.bigText(notifyBean.getContent());
            builder.setStyle(bigTextStyle);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(notifyBean.getNotifyId(), builder.build());
        }
    }
}
