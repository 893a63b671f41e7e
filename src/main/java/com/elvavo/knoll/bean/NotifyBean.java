/*
 * Describes one scheduled notification: an id, the hour and minute to fire, a title and content,
 * plus optional image, repeat, sound, vibrate and deep-link settings. The constructor fills the
 * required five. The optional ones are set by setters that return this so they can be chained, for
 * example new NotifyBean(1, 9, 30, title, content).setOnlyOnce(true).setEnableSound(true).
 */
package com.elvavo.knoll.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NotifyBean implements Serializable {

    @SerializedName(value = "notifyId")
    private int notifyId;//通知Id
    /**
     * Stored as given. Nothing here checks that hour lies in 0 to 23 or minute in 0 to 59, so
     * out-of-range values such as 25 are kept unchanged.
     */
    @SerializedName(value = "hour")
    private int hour;//什么时候通知，几点
    @SerializedName(value = "minute")
    private int minute;//什么时候通知，分
    @SerializedName(value = "title")
    private String title;//通知标题
    @SerializedName(value = "content")
    private String content;//通知内容
    @SerializedName(value = "bigImageUrl")
    private String bigImageUrl;//通知大图
    @SerializedName(value = "isOnlyOnce")
    private boolean onlyOnce;//是否只通知一次
    @SerializedName(value = "enableSound")
    private boolean enableSound;//是否启用声音
    @SerializedName(value = "enableVibrate")
    private boolean enableVibrate;//是否启用振动
    @SerializedName(value = "deepLink")
    private String deepLink;//点击后跳转页面

    /**
     * Gson cannot call this constructor because it is not no-arg. Unless an InstanceCreator is
     * registered, Gson builds the object without running it when deserializing, and absent keys
     * stay at Java defaults (0, false or null).
     */
    public NotifyBean(int notifyId, int hour, int minute, String title, String content) {
        this.notifyId = notifyId;
        this.hour = hour;
        this.minute = minute;
        this.title = title;
        this.content = content;
    }

    public final String getBigImageUrl() {
        return this.bigImageUrl;
    }

    public final String getContent() {
        return this.content;
    }

    public final String getDeepLink() {
        return this.deepLink;
    }

    public final int getHour() {
        return this.hour;
    }

    public final int getMinute() {
        return this.minute;
    }

    public final int getNotifyId() {
        return this.notifyId;
    }

    public final String getTitle() {
        return this.title;
    }

    public final boolean isEnableSound() {
        return this.enableSound;
    }

    public final boolean isEnableVibrate() {
        return this.enableVibrate;
    }

    public final boolean isOnlyOnce() {
        return this.onlyOnce;
    }

    /**
     * Returns this for chaining. The setters of the constructor fields return void, so a chain
     * must start after the constructor and hold only the optional setters.
     */
    public final NotifyBean setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
        return this;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final NotifyBean setDeepLink(String deepLink) {
        this.deepLink = deepLink;
        return this;
    }

    public final NotifyBean setEnableSound(boolean enableSound) {
        this.enableSound = enableSound;
        return this;
    }

    public final NotifyBean setEnableVibrate(boolean enableVibrate) {
        this.enableVibrate = enableVibrate;
        return this;
    }

    public final void setHour(int hour) {
        this.hour = hour;
    }

    public final void setMinute(int minute) {
        this.minute = minute;
    }

    public final void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public final NotifyBean setOnlyOnce(boolean onlyOnce) {
        this.onlyOnce = onlyOnce;
        return this;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
