/*
 * Collects advertising IDs and attribution network names from Adjust, AppsFlyer or both, and
 * reports one outcome to an AttributionCallback. Each fetch method makes a new PlatformIds and one
 * CompletableFuture per value, then starts the SDK lookups. The SDK callbacks fill a field and
 * complete their future through the static complete helpers. When every future is done, the
 * matching ready method checks that the collected fields are non-empty and calls onSuccess with
 * the PlatformIds or onFailure; an exception in that chain also leads to onFailure.
 */
package com.elvavo.knoll.internal;

import android.text.TextUtils;

import com.elvavo.knoll.activity.AttributionCallback;
import com.elvavo.knoll.adjust.AdjustManager;
import com.elvavo.knoll.appsFlyer.AppsFlyerManager;
import com.elvavo.knoll.utils.LogUtil;

import java.util.concurrent.CompletableFuture;

/**
 * 归因数据获取器。
 * <p>
 * - 支持 Adjust / AppsFlyer / 双平台并行获取
 * - 使用 CompletableFuture 实现异步数据收集
 * - 统一的完成回调处理
 * </p>
 *
 * @see AttributionCallback
 */
public final class AttributionDataFetcher {

    /**
     * 获取 Adjust 归因数据。
     *
     * @param callback 获取结果回调
     */
    public void fetchAdjustData(final AttributionCallback callback) {
        // A fresh holder per call, so concurrent fetches do not share fields; the futures only
        // signal completion, and their values are never read.
        PlatformIds adjustPlatformIds = new PlatformIds();

        CompletableFuture<String> adIdFuture = new CompletableFuture<>();
        CompletableFuture<String> networkFuture = new CompletableFuture<>();

        AdjustManager.getAdId(adId -> completeAdjustAdId(adjustPlatformIds, adIdFuture, adId));
        AdjustManager.getAttribution(network -> completeAdjustNetwork(adjustPlatformIds, networkFuture, network));

        // allOf waits for both lookups, and the ready step runs on whichever thread completes the
        // last future. If a lookup never calls back, the callback is never notified.
        CompletableFuture.allOf(adIdFuture, networkFuture)
                .thenAccept(ignored -> onAdjustDataReady(adjustPlatformIds, callback, null))
                .exceptionally(e -> {
                    ErrorLogger.log(e, new StringBuilder("Adjust 数据获取异常: "));
                    callback.onFailure();
                    return null;
                });
    }

    /**
     * 获取 AppsFlyer 归因数据。
     *
     * @param callback 获取结果回调
     */
    public void fetchAppsFlyerData(final AttributionCallback callback) {
        PlatformIds appsFlyerPlatformIds = new PlatformIds();

        CompletableFuture<String> adIdFuture = new CompletableFuture<>();
        CompletableFuture<String> networkFuture = new CompletableFuture<>();

        AppsFlyerManager.getAdId(adId -> completeAfAdId(appsFlyerPlatformIds, adIdFuture, adId));
        AppsFlyerManager.getAttribution(network -> completeAfNetwork(appsFlyerPlatformIds, networkFuture, network));

        CompletableFuture.allOf(adIdFuture, networkFuture)
                .thenAccept(ignored -> onAppsFlyerDataReady(appsFlyerPlatformIds, callback, null))
                .exceptionally(e -> {
                    ErrorLogger.log(e, new StringBuilder("AppsFlyer 数据获取异常: "));
                    callback.onFailure();
                    return null;
                });
    }

    /**
     * 同时获取 Adjust 与 AppsFlyer 的数据；三项均非空时才回调成功。
     *
     * @param callback 获取结果回调
     */
    public void fetchDualSdkData(final AttributionCallback callback) {
        PlatformIds dualPlatformIds = new PlatformIds();

        CompletableFuture<String> adjustAdIdFuture = new CompletableFuture<>();
        CompletableFuture<String> afAdIdFuture = new CompletableFuture<>();
        CompletableFuture<String> afNetworkFuture = new CompletableFuture<>();

        // Three lookups run at once; the Adjust network is neither fetched nor checked on this
        // path.
        AdjustManager.getAdId(adId -> completeAdjustAdIdDual(dualPlatformIds, adjustAdIdFuture, adId));
        AppsFlyerManager.getAdId(adId -> completeAfAdIdDual(dualPlatformIds, afAdIdFuture, adId));
        AppsFlyerManager.getAttribution(network -> completeAfNetworkDual(dualPlatformIds, afNetworkFuture, network));

        CompletableFuture.allOf(adjustAdIdFuture, afAdIdFuture, afNetworkFuture)
                .thenAccept(ignored -> onDualSdkDataReady(dualPlatformIds, callback, null))
                .exceptionally(e -> {
                    ErrorLogger.log(e, new StringBuilder("双 SDK 数据获取异常: "));
                    callback.onFailure();
                    return null;
                });
    }

    /**
     * Stores null as an empty string so the ready step's TextUtils.isEmpty check rejects it, but
     * completes the future with the raw value, which may be null; a normal completion with null
     * still lets allOf finish.
     */
    public static void completeAdjustAdId(PlatformIds platformIds, CompletableFuture<String> adIdFuture, String adId) {
        platformIds.adjustAdId = adId != null ? adId : "";
        adIdFuture.complete(adId);
    }

    public static void completeAdjustNetwork(PlatformIds platformIds, CompletableFuture<String> networkFuture, String network) {
        platformIds.adjustNetwork = network != null ? network : "";
        networkFuture.complete(network);
    }

    public static void completeAfAdId(PlatformIds platformIds, CompletableFuture<String> adIdFuture, String adId) {
        platformIds.afAdId = adId != null ? adId : "";
        adIdFuture.complete(adId);
    }

    public static void completeAfNetwork(PlatformIds platformIds, CompletableFuture<String> networkFuture, String network) {
        platformIds.afNetwork = network != null ? network : "";
        networkFuture.complete(network);
    }

    /**
     * Same as completeAdjustAdId; the Dual helpers differ only in name.
     */
    public static void completeAdjustAdIdDual(PlatformIds platformIds, CompletableFuture<String> adIdFuture, String adId) {
        platformIds.adjustAdId = adId != null ? adId : "";
        adIdFuture.complete(adId);
    }

    public static void completeAfAdIdDual(PlatformIds platformIds, CompletableFuture<String> adIdFuture, String adId) {
        platformIds.afAdId = adId != null ? adId : "";
        adIdFuture.complete(adId);
    }

    public static void completeAfNetworkDual(PlatformIds platformIds, CompletableFuture<String> networkFuture, String network) {
        platformIds.afNetwork = network != null ? network : "";
        networkFuture.complete(network);
    }

    /**
     * Success needs both Adjust fields non-empty; for example, adId "abc" with network "" logs the
     * pair and calls onFailure. The cast holds on every shown path because each fetch passes its
     * AttributionCallback, and the Void parameter is always passed null.
     */
    public void onAdjustDataReady(PlatformIds platformIds, BaseCallback callback, Void ignored) {
        if (TextUtils.isEmpty(platformIds.adjustAdId) || TextUtils.isEmpty(platformIds.adjustNetwork)) {
            LogUtil.e("Adjust 数据存在空值, adId=" + platformIds.adjustAdId
                    + ", network=" + platformIds.adjustNetwork);
            ((AttributionCallback) callback).onFailure();
            return;
        }

        LogUtil.d("Adjust 数据获取完成, adId=" + platformIds.adjustAdId
                + ", network=" + platformIds.adjustNetwork);
        ((AttributionCallback) callback).onSuccess(platformIds);
    }

    /**
     * Same check for the AppsFlyer pair: an empty ad ID or network name fails the fetch.
     */
    public void onAppsFlyerDataReady(PlatformIds platformIds, BaseCallback callback, Void ignored) {
        if (TextUtils.isEmpty(platformIds.afAdId) || TextUtils.isEmpty(platformIds.afNetwork)) {
            LogUtil.e("AppsFlyer 数据存在空值, adId=" + platformIds.afAdId
                    + ", network=" + platformIds.afNetwork);
            ((AttributionCallback) callback).onFailure();
            return;
        }

        LogUtil.d("AppsFlyer 数据获取完成, adId=" + platformIds.afAdId
                + ", network=" + platformIds.afNetwork);
        ((AttributionCallback) callback).onSuccess(platformIds);
    }

    /**
     * Requires all three dual values; adjustNetwork is left out of the check because this path
     * never fills it.
     */
    public void onDualSdkDataReady(PlatformIds platformIds, BaseCallback callback, Void ignored) {
        if (TextUtils.isEmpty(platformIds.adjustAdId)
                || TextUtils.isEmpty(platformIds.afAdId)
                || TextUtils.isEmpty(platformIds.afNetwork)) {
            LogUtil.e("双 SDK 数据存在空值, adjustAdId=" + platformIds.adjustAdId
                    + ", afAdId=" + platformIds.afAdId
                    + ", afNetwork=" + platformIds.afNetwork);
            ((AttributionCallback) callback).onFailure();
            return;
        }

        LogUtil.d("双 SDK 数据获取完成, adjustAdId=" + platformIds.adjustAdId
                + ", afAdId=" + platformIds.afAdId
                + ", afNetwork=" + platformIds.afNetwork);
        ((AttributionCallback) callback).onSuccess(platformIds);
    }
}
