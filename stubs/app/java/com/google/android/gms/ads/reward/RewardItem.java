// Stand-in for Google Mobile Ads' RewardItem: the reward handed to onRewarded; the app never reads
// its contents, so it carries none.
package com.google.android.gms.ads.reward;

public final class RewardItem {
}
