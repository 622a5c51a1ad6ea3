// Stand-in for Google Mobile Ads' MobileAds: hands out the one shared RewardedVideoAd. The ad
// never uses the network: loadAd posts "loaded" plus onRewardedVideoAdLoaded on the main thread,
// and show() posts opened, started, completed, rewarded and closed, in that order.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class MobileAds {
    private static SharedRewardedVideoAd rewardedVideoAd;

    private MobileAds() {
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) rewardedVideoAd = new SharedRewardedVideoAd();
        return rewardedVideoAd;
    }

    private static final class SharedRewardedVideoAd implements RewardedVideoAd {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private RewardedVideoAdListener listener;
        private boolean loaded;
        /** Bumped by destroy so callbacks posted before it are dropped. */
        private int generation;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        /**
         * This stub never contacts the network and never fails; it always reports loaded on a
         * later main-looper turn, whereas the SDK requests an ad and may call
         * onRewardedVideoAdFailedToLoad.
         */
        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            final int gen = generation;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gen != generation) return;
                    loaded = true;
                    if (listener != null) listener.onRewardedVideoAdLoaded();
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        /**
         * This stub displays nothing; it only posts the five callbacks in order, where the SDK
         * plays a full-screen video.
         */
        @Override
        public void show() {
            if (!loaded) return;
            loaded = false;
            for (int i = 0; i < 5; i++) {
                final int step = i;
                final int gen = generation;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation || listener == null) return;
                        switch (step) {
                            case 0: listener.onRewardedVideoAdOpened(); break;
                            case 1: listener.onRewardedVideoStarted(); break;
                            case 2: listener.onRewardedVideoCompleted(); break;
                            case 3: listener.onRewarded(new RewardItem()); break;
                            default: listener.onRewardedVideoAdClosed(); break;
                        }
                    }
                });
            }
        }

        @Override
        public void resume(Context context) {
        }

        @Override
        public void pause(Context context) {
        }

        @Override
        public void destroy(Context context) {
            generation++;
            loaded = false;
            listener = null;
        }
    }
}
