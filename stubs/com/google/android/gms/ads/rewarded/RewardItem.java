// Stand-in for the Google Mobile Ads SDK's reward item: no member of it is called.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
