/*
 * Handles full-screen events of a shown rewarded ad. Dismissal clears rewardedAd, starts a new
 * load and reports showClosed. A show failure clears the ad and reports showFailed without
 * reloading. Each event restores full-screen mode.
 */
package com.elvavo.knoll.internal;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;

public final class RewardedAdCallback extends FullScreenContentCallback {

	public final AdmobRewardManager manager;
	public final Activity activity;

	public RewardedAdCallback(AdmobRewardManager manager, Activity activity) {
		this.manager = manager;
		this.activity = activity;
	}

	@Override
	public void onAdDismissedFullScreenContent() {
		// Called when fullscreen content is dismissed.
		LogUtil.d("AdmobReward onAdDismissedFullScreenContent ");
		//广告关闭后加载新的广告资源
		AdmobRewardManager.rewardedAd = null;
		// rewardedAd is cleared first, because load skips the request while a fresh ad is still
		// held.
		manager.load(activity, new AdmobLoadListenerStub());
		AppUtil.setFullScreen(activity);
		if (AdmobRewardManager.rewardListener != null) {
			AdmobRewardManager.rewardListener.listener.showClosed();
		}
	}

	@Override
	public void onAdFailedToShowFullScreenContent(AdError adError) {
		// Called when fullscreen content failed to show.
		LogUtil.d("AdmobReward onAdFailedToShowFullScreenContent: " + adError.getMessage());
		// There is no reload here, so a later show finds no ad until load is called again.
		AdmobRewardManager.rewardedAd = null;
		AppUtil.setFullScreen(activity);
		if (AdmobRewardManager.rewardListener != null) {
			AdmobRewardManager.rewardListener.listener.showFailed();
		}
	}

	@Override
	public void onAdShowedFullScreenContent() {
		// Called when fullscreen content is shown.
		AppUtil.setFullScreen(activity);
	}
}
