// Stand-in for the Mobile Ads SDK's RewardItem: the reward a rewarded ad gives.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
