/*
 * Keeps the user on a screen that plays a rewarded video before letting them move on, usually to
 * the practice or test screen named in the incoming extras. Both ads are created and loaded in
 * onCreate. The watch button shows the rewarded video if it is ready; otherwise it waits, and a
 * countdown timer brings up a Continue button once the wait runs long. The watchVideoCompleted and
 * showVideoOnLoaded flags link the button handlers to the ad callbacks. A rewarded video closed
 * after its reward leads to the interstitial, if one is loaded, or straight to the next screen.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class RewardActivity extends LocalizedBaseActivity {
    private Context context;
    private Shared shared;

    private ProgressBar progressBar;

    private LinearLayout layoutButtons;
    private Button btnWatchVideo;
    private Button btnContinue;
    private Button btnDisableAds;

    private RewardedVideoAd mRewardedVideoAd;
    private CountDownTimer countDownTimer;
    /**
     * Set only by onRewarded and read and cleared in onRewardedVideoAdClosed; it decides whether
     * closing the video moves on or loads another video for a retry.
     */
    private boolean watchVideoCompleted = false;
    /**
     * Set when the user tapped the watch button before a video was ready, so
     * onRewardedVideoAdLoaded shows it at once; cleared when a video is closed without a reward so
     * a reload does not pop up on its own.
     */
    private boolean showVideoOnLoaded = false;
    private InterstitialAd mInterstitialAd;

    /*
    Admob demo ad units
    rewarded video
    ca-app-pub-3940256099942544/5224354917
    interstitial
    ca-app-pub-3940256099942544/1033173712
    */

    private final int AD_LOADING_TIMEOUT = 20;
    /**
     * Remaining seconds at which the countdown starts showing on the Continue button; with a 20
     * second timeout the number appears for the last 10 seconds only.
     */
    private final int AD_LOADING_COUNTDOWN_START = 10;
    /**
     * Seconds to wait before retrying a failed ad load; multiplied by 1000 for
     * Handler.postDelayed.
     */
    private final int AD_RELOAD_DELAY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reward);

        context = this;
        shared = new Shared(context);

        progressBar = findViewById(R.id.progress_bar);
        layoutButtons = findViewById(R.id.layout_buttons);
        btnWatchVideo = findViewById(R.id.btn_watch_video);
        btnContinue = findViewById(R.id.btn_continue);
        btnDisableAds = findViewById(R.id.btn_disable_ads);

        Util.makeAllChildrenHaveSameWidthAndVisible(layoutButtons);

        btnWatchVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both a released ad (null) and one still loading go down the waiting path; only a
                // loaded ad is shown directly.
                if(mRewardedVideoAd == null || !mRewardedVideoAd.isLoaded()) { // no ads loaded
                    // After a release there is no instance or listener, so both must be rebuilt
                    // before a load can be requested.
                    if(mRewardedVideoAd == null) { // reload ad if released
                        initRewardedVideoAd();
                        loadRewardedVideoAd();
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    showVideoOnLoaded = true; // show ad when loaded
                    // config view
                    btnWatchVideo.setEnabled(false);
                    btnWatchVideo.setText(R.string.loading_ad);
                    Util.makeAllChildrenHaveSameWidthAndVisible(layoutButtons);
                    // implementation countdown
                    countDownTimer = new CountDownTimer(AD_LOADING_TIMEOUT * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Milliseconds become whole seconds rounded down, e.g. 9,600 ms gives
                            // 9; the first ticks, near 20, stay above 10 and change nothing.
                            int seconds = (int) millisUntilFinished/1000;
                            if(seconds <= AD_LOADING_COUNTDOWN_START) {
                                // The ad check stops the countdown text from showing once a video
                                // has loaded or the ad was released.
                                if (mRewardedVideoAd != null && !mRewardedVideoAd.isLoaded()) {
                                    btnContinue.setText(String.valueOf(seconds));
                                    btnContinue.setEnabled(false);
                                    btnContinue.setVisibility(View.VISIBLE);
                                    Util.makeAllChildrenHaveSameWidthAndVisible(layoutButtons);
                                }
                            }
                        }
                        @Override
                        public void onFinish() {
                            // After the whole timeout with still no video, Continue becomes
                            // enabled so the user is not held on this screen.
                            if(mRewardedVideoAd != null && !mRewardedVideoAd.isLoaded()) {
                                btnContinue.setText(R.string.action_continue);
                                btnContinue.setEnabled(true);
                                btnContinue.setVisibility(View.VISIBLE);
                                Util.makeAllChildrenHaveSameWidthAndVisible(layoutButtons);
                            }
                        }
                    };
                    countDownTimer.start();
                } else { // rewarded ad loaded
                    mRewardedVideoAd.show();
                }
                // The interstitial is dropped after it closes and on Continue, so a new one is
                // built here in time for the end of the next rewarded video.
                if(mInterstitialAd == null) { // reload ad if released
                    initInterstitialAd();
                    loadInterstitialAd();
                }
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A reward from an earlier video must not carry over once the user moves on
                // without watching.
                watchVideoCompleted = false;

                releaseRewardedVideoAd();
                releaseInterstitialAd();
                // Cancelling the timer keeps a later onFinish from showing Continue again on the
                // reset view.
                releaseCountDownTimer();

                resetView();

                goThrough();
            }
        });

        btnDisableAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goUpgrade();
            }
        });

        initRewardedVideoAd();
        loadRewardedVideoAd();

        initInterstitialAd();
        loadInterstitialAd();
    }

    @Override
    public void onResume() {
        // Pause and resume are passed on only while an instance exists, because it is set to null
        // whenever it is released.
        if(mRewardedVideoAd != null) mRewardedVideoAd.resume(context);
        super.onResume();
    }

    @Override
    public void onPause() {
        if(mRewardedVideoAd != null) mRewardedVideoAd.pause(context);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        releaseRewardedVideoAd();
        releaseInterstitialAd();
        releaseCountDownTimer();
        super.onDestroy();
    }

    /**
     * Puts the buttons back to their first state: watch enabled with its normal label, Continue
     * hidden and progress hidden.
     */
    private void resetView() {
        // config view
        progressBar.setVisibility(View.GONE);
        btnWatchVideo.setVisibility(View.VISIBLE);
        btnWatchVideo.setText(R.string.action_watch_ad);
        btnWatchVideo.setEnabled(true);
        btnContinue.setVisibility(View.GONE);
        btnContinue.setText(R.string.action_continue);
        btnContinue.setEnabled(true);
        Util.makeAllChildrenHaveSameWidthAndVisible(layoutButtons);
    }

    private void releaseRewardedVideoAd() {
        if(mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(context);
            mRewardedVideoAd = null;
        }
    }

    /**
     * Only drops the reference; initInterstitialAd builds a new instance when one is needed again.
     */
    private void releaseInterstitialAd() {
        mInterstitialAd = null;
    }

    private void releaseCountDownTimer() {
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Reads the forwardedActivity extra, maps "Practice" or "Test" to its screen, removes that key
     * and passes every other extra on to the started activity. With no extras at all nothing is
     * started.
     */
    private void goThrough() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            String forwardedActivity = bundle.getString("forwardedActivity");
            Class forwardedActivityClass = null;
            if(forwardedActivity != null) {
                switch (forwardedActivity) {
                    case "Practice":
                        forwardedActivityClass = PracticeActivity.class;
                        break;
                    case "Test":
                        forwardedActivityClass = TestActivity.class;
                        break;
                }
            }
            bundle.remove("forwardedActivity");
            Intent next = new Intent(context, forwardedActivityClass);
            next.putExtras(bundle);
            startActivity(next);
        }
    }

    private void goUpgrade() {
        Intent next;
        // A compulsory paid version goes to the upgrade screen; otherwise the daily word count
        // screen opens with 12 as its default and "Main" as the screen that follows. finish()
        // takes this screen off the back stack.
        if(shared.isCompulsoryPaidVersion()) next = new Intent(context, UpgradeActivity.class);
        else {
            next = new Intent(context, SelectDailyNumWordsActivity.class);
            next.putExtra("defaultValue",12);
            next.putExtra("nextActivity","Main");
        }
        startActivity(next);
        finish();
    }

    private void initRewardedVideoAd() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        // The listener refers to mRewardedVideoAd through the field, so each callback acts on
        // whichever instance the field holds when it runs.
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                progressBar.setVisibility(View.GONE);

                // A video is ready, so the loading countdown and its Continue button are no longer
                // needed.
                releaseCountDownTimer();

                if(showVideoOnLoaded) {
                    mRewardedVideoAd.show();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {
                // Resetting as soon as playback starts means that if the user closes early, the
                // buttons are ready for another try.
                resetView();
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // A reward was given before closing: the video is released and the interstitial
                // shown if loaded, else the next screen opens. Otherwise the user closed early, so
                // a fresh video is loaded but not shown until they tap again.
                if(watchVideoCompleted) {
                    watchVideoCompleted = false;

                    releaseRewardedVideoAd();

                    if(mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else { // no interstitial ad
                        goThrough();
                    }
                } else {
                    showVideoOnLoaded = false;
                    loadRewardedVideoAd();
                }
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                watchVideoCompleted = true;
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Log.wtf("rewarded_video_load_failed", String.valueOf(errorCode));

                // Each failure schedules one more load after the delay, so loading keeps retrying
                // for as long as it keeps failing; the retry does nothing once the ad has been
                // released.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadRewardedVideoAd();
                    }
                }, AD_RELOAD_DELAY * 1000);
            }

            @Override
            public void onRewardedVideoCompleted() {
            }
        });
    }

    private void loadRewardedVideoAd() {
        if(mRewardedVideoAd != null) {
            mRewardedVideoAd.loadAd("ca-app-pub-3940256099942544/5224354917",
                    new AdRequest.Builder().build());
        }
    }

    private void initInterstitialAd() {
        // The ad unit id has to be set before the first loadAd call.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.wtf("interstitial_load_failed", String.valueOf(errorCode));

                // The same one-second retry as the rewarded video, repeating while loads keep
                // failing.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadInterstitialAd();
                    }
                }, AD_RELOAD_DELAY * 1000);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.

                releaseInterstitialAd();

                // Closing the interstitial is the last step before moving on, whether the user
                // watched it to the end or not.
                goThrough();
            }
        });
    }

    private void loadInterstitialAd() {
        if(mInterstitialAd != null) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
}
