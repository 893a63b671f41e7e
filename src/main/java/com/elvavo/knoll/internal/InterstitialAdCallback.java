/*
 * Reacts to full-screen events of a shown AdMob interstitial. On dismissal or show failure it
 * drops the used ad, starts a fresh load through the manager with a no-op load listener, restores
 * full-screen mode and tells the stored show listener. On show it only restores full-screen mode.
 */
package com.elvavo.knoll.internal;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;

public final class InterstitialAdCallback extends FullScreenContentCallback {

	public final AdmobInterstitialManager manager;
	public final Activity activity;

	public InterstitialAdCallback(AdmobInterstitialManager manager, Activity activity) {
		this.manager = manager;
		this.activity = activity;
	}

	@Override
	public void onAdDismissedFullScreenContent() {
		// Called when fullscreen content is dismissed.
		LogUtil.d("AdmobInterstitial onAdDismissedFullScreenContent");
		//广告关闭后加载新的广告资源
		AdmobInterstitialManager.interstitialAd = null;
		// interstitialAd has to be cleared first, because load returns early while a held ad is
		// under an hour old.
		manager.load(activity, new NoOpAdmobListener());
		AppUtil.setFullScreen(activity);
		if (AdmobInterstitialManager.interstitialListener != null) {
			AdmobInterstitialManager.interstitialListener.listener.showClosed();
		}
	}

	@Override
	public void onAdFailedToShowFullScreenContent(AdError adError) {
		// Called when fullscreen content failed to show.
		LogUtil.d("AdmobInterstitial onAdFailedToShowFullScreenContent:" + adError.getMessage());
		AdmobInterstitialManager.interstitialAd = null;
		manager.load(activity, new NoOpAdmobListener());
		AppUtil.setFullScreen(activity);
		if (AdmobInterstitialManager.interstitialListener != null) {
			AdmobInterstitialManager.interstitialListener.listener.showFailed();
		}
	}

	@Override
	public void onAdShowedFullScreenContent() {
		// Called when fullscreen content is shown.
		AppUtil.setFullScreen(activity);
	}
}
