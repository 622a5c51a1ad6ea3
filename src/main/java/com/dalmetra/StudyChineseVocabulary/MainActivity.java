/*
 * Builds the app's home screen by choosing one board for mainContainer from stored setup, access
 * state and today's practice records. onCreate reads settings through Shared and shows one of
 * three things: a welcome board when setup is unfinished, an upgrade board when no access is
 * active, or the result of renderViewByScript. That method is a chain of nested async database
 * tasks whose callbacks fill the shared currentTrackers and currentSupporters lists and then add a
 * practice, test, word-selection or random-test board. Button click handlers later pass those two
 * lists to the next activity as intent extras, so the callbacks must fill them before the button
 * is tapped. Billing results arrive in updateViewOnBillingStateChange, which queues a changed plan
 * for sync and opens a fresh MainActivity once paid access exists. onStart recreates the activity
 * after any stop, so the board is rebuilt from stored state.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses BillingBaseActivity's startIabSetup to begin billing and overrides its
 * updateViewOnBillingStateChange hook to react to purchase results.
 */
public class MainActivity extends BillingBaseActivity {

    private Context context;

    /**
     * currentPlan is the plan id read at creation. updateViewOnBillingStateChange later compares
     * it, together with currentUpgradedTime, against the stored values to detect a plan change.
     * dailyNumWords is the daily new-word quota, and zero means setup stopped before it was
     * chosen.
     */
    private int currentPlan, dailyNumWords;
    /**
     * An empty nativeLanguageCode marks a first launch in onCreate.
     */
    private String currentUpgradedTime, nativeLanguageCode;

    /**
     * One readable database handle is opened per instance and handed to every query task started
     * from this screen.
     */
    private SQLiteDatabase openRdb;
    private LinearLayout mainContainer;
    private ProgressBar progressBar;
    private TextView tvNetworkState;
    private BottomNavigationView navigation;
    private CountDownTimer networkStateTimer;

    private Shared shared;

    /**
     * Words to practise or test next. Each entry is a SparseArray of string columns. Async
     * callbacks replace this list or append to it, and click handlers send whatever it holds at
     * the moment of the click.
     */
    private ArrayList<SparseArray<String>> currentTrackers = new ArrayList<>();
    /**
     * Extra words sent alongside the trackers. findSupporters excludes everything already in
     * either list and then appends the words it finds here.
     */
    private ArrayList<SparseArray<String>> currentSupporters = new ArrayList<>();

    /**
     * Set in onStop and checked in onStart, so that returning to this screen after any stop runs
     * recreate() and onCreate rebuilds the board.
     */
    private boolean thisActivityInstanceJustStopped = false;
    /**
     * Stays true until the upgrade button is pressed. Billing errors from the automatic setup
     * therefore raise no dialog, and only errors after a purchase started by the user are alerted.
     */
    private boolean upgradeErrorSilent = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;
        shared = new Shared(MainActivity.this);

        // Fills the static SKU field only when it is still null, so later creations in the same
        // process keep the value already loaded.
        if (Shared.todaySkuPro == null) Shared.todaySkuPro = shared.getTodaySkuPro();

        nativeLanguageCode = shared.getNativeLanguageCode();
        dailyNumWords = shared.getDailyNumWords();

        // A recreated activity is a new instance, so each creation starts with this flag cleared.
        thisActivityInstanceJustStopped = false;
        currentPlan = shared.getUpgradedPlan();
        currentUpgradedTime = shared.getUpgradedTime();
        // Opened once here and reused by every async task on this screen.
        openRdb = new OpenDbHelper(MainActivity.this).getReadableDatabase();
        mainContainer = findViewById(R.id.main_container);
        progressBar = findViewById(R.id.progress_bar);
        tvNetworkState = findViewById(R.id.tv_network_state);
        navigation = findViewById(R.id.navigation);

        // The spinner is tinted white before any task can show it.
        setProgressBarColor(Color.WHITE);

        // Navigation is set up in every state, but it is only made visible for users who have
        // finished setup.
        setupNavigation();

        // Three states. With no native language, a trial plan is stored first and the welcome
        // board is shown. With a language but zero daily words, the welcome board is shown again
        // without resetting the trial. Otherwise the learning flow runs.
        if (nativeLanguageCode.isEmpty()) {
            setPlanTrial();
            Shared.preventAdsForNewTrial = true;
            Shared.isNewUser = true;
            mainContainer.addView(renderWelcomeBoard());
        } else if (dailyNumWords == 0) {
            Shared.preventAdsForNewTrial = true;
            Shared.isNewUser = true;
            mainContainer.addView(renderWelcomeBoard());
        } else {
            Shared.isNewUser = false;
            navigation.setVisibility(View.VISIBLE);

            // Lifetime, paid-period or trial access lets the daily script run; without any of them
            // only the upgrade board appears.
            if (shared.isLifetimeAccess() || shared.isPeriodAccess() || shared.isTrialAccess()) {
                renderViewByScript();
            } else {
                mainContainer.addView(renderUpgradeBoard());
            }

            // Sync, the network watcher and billing setup start only for users past setup, whether
            // or not their access has expired.
            syncUp();
            listenNetworkStateChange();

            // Purchase results from this setup come back later through
            // updateViewOnBillingStateChange.
            super.startIabSetup();

            Log.wtf("sync_changes_all", shared.getSyncChanges());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is false on the first start after onCreate, so only a return after onStop
        // (another activity on top, or the app in the background) rebuilds the screen.
        if (thisActivityInstanceJustStopped) {
            recreate();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        thisActivityInstanceJustStopped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this cancel the 24-hour timer would keep ticking after the instance is gone.
        if (networkStateTimer != null) networkStateTimer.cancel();
    }

    private void setProgressBarColor(int color) {
        // From API 21 the indeterminate spinner is tinted directly. Older versions get a colour
        // filter on a mutate()d copy of the drawable, which stops the change from spreading to
        // other users of the same drawable state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        } else {
            Drawable progressDrawable = progressBar.getIndeterminateDrawable().mutate();
            progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            progressBar.setIndeterminateDrawable(progressDrawable);
        }
    }

    /**
     * Starts an upload of pending changes; both callbacks are empty, so success and failure are
     * both ignored here.
     */
    private void syncUp() {
        shared.syncUp(new Shared.SyncUpCallback() {
            @Override
            public void onError(String message) {}
            @Override
            public void onSuccess() {}
        });
    }

    private void listenNetworkStateChange() {
        // The check runs once a second for up to 24 hours (86400000 ms), until this instance is
        // destroyed, as it is on every recreate().
        networkStateTimer = new CountDownTimer(86400000, 1000) {
            @Override
            public void onTick(long l) {
                // The banner's colour and text are reapplied on every offline tick; going back
                // online only hides it.
                if (!Util.getIsNetworkAvailable(context)) {
                    tvNetworkState.setVisibility(View.VISIBLE);
                    tvNetworkState.setBackgroundColor(getResources().getColor(R.color.colorWarning));
                    tvNetworkState.setText(getResources().getString(R.string.connect_internet_to_enable_pronunciation));
                } else {
                    tvNetworkState.setVisibility(View.GONE);
                }
            }
            @Override
            public void onFinish() {}
        }.start();
    }

    private void setupNavigation() {
        // The learning item is selected before the listener is attached, so this initial selection
        // does not reach OnNavigationItemSelectedListener.
        navigation.setSelectedItemId(R.id.action_learning);
        navigation.setOnNavigationItemSelectedListener(new OnNavigationItemSelectedListener(context));

        Util.setBottomNavigationIconSpecialVisibility(context, shared, navigation);
        Util.setBottomNavigationIconSize(context, navigation);

        // Casts the navigation's first child to BottomNavigationMenuView, finds the learning item
        // in it and replaces that item's icon with the lightbulb drawable.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigation.getChildAt(0);
        BottomNavigationItemView itemView = menuView.findViewById(R.id.action_learning);
        Drawable drawableSelected = getResources().getDrawable(R.drawable.ic_lightbulb);
        itemView.setIcon(drawableSelected);
    }

    /**
     * Stores plan -10, the value goNotifyUpgradeOrRenderRandomTestBoard checks before opening the
     * upgrade screen. It also stores an empty billing payload and the current local time, on a
     * 24-hour clock, as the upgrade time.
     */
    private void setPlanTrial() {
        // persist plan trial
        String upgradedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        shared.setUpgradedPlan(-10);
        shared.setUpgradedBillingPayload("");
        shared.setUpgradedTime(upgradedTime);
    }

    /**
     * Asks SuggestWordsTask for 60 words with an empty topic list and an empty exclusion list. The
     * first 12 results become trackers and the rest supporters: 60 results give 12 and 48, while 8
     * results give 8 trackers and no supporters.
     */
    private void prepareDataAndShowEntranceTestBoard() {
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<Integer> topicIds = new ArrayList<>();
        new SuggestWordsTask(
            context,
            topicIds,
            60,
            new ArrayList<SparseArray<String>>(),
            new SuggestWordsTask.Callback() {
                @Override
                public void onLoaded(ArrayList<SparseArray<String>> queriedTrackers) {
                    progressBar.setVisibility(View.GONE);
                    ArrayList<SparseArray<String>> trackers = new ArrayList<>();
                    ArrayList<SparseArray<String>> supporters = new ArrayList<>();

                    for (int i=0; i<queriedTrackers.size(); i++) {
                        if (i<12) {
                            trackers.add(queriedTrackers.get(i));
                        } else {
                            supporters.add(queriedTrackers.get(i));
                        }
                    }

                    currentTrackers = trackers;
                    currentSupporters = supporters;
                    mainContainer.addView(renderEntranceTestBoard());
                }
            }
        ).execute();
    }

    /**
     * Runs the daily script as nested async tasks on openRdb. The first task finds words not yet
     * practised; the second finds today's practised words with their practice counts and done
     * flags. Exactly one board is added, by the first branch that matches: a quick test for
     * today's undone words, a review or random test once today's new words are done and tomorrow's
     * are chosen, a word-selection board when too few words are chosen, or a practice button for
     * today's waiting words. The spinner stays visible until the branch that is taken hides it.
     */
    private void renderViewByScript() {
        Log.wtf("SCRIPT_CASE", "----------------------");
        progressBar.setVisibility(View.VISIBLE);

        new FindNotPracticedTrackersTask(context, openRdb, new FindNotPracticedTrackersTask.Callback() {
            @Override
            public void onDone(final ArrayList<SparseArray<String>> notPracticedTrackers) {
                Log.wtf("SCRIPT_CASE", "query 1 pass");

                new FindTodayPracticedTrackersTask(context, openRdb, new FindTodayPracticedTrackersTask.Callback() {
                    @Override
                    public void onDone(ArrayList<SparseArray<String>> todayAllPracticedTrackers, ArrayList<Integer> todayPracticedCounts, ArrayList<Boolean> todayPracticedFlags) {
                        Log.wtf("SCRIPT_CASE", "query 2 pass");
                        ArrayList<SparseArray<String>> todayUndoneTrackers = new ArrayList<>();
                        ArrayList<SparseArray<String>> todayDoneTrackers = new ArrayList<>();

                        // The flags, counts and trackers lists are read as parallel: index i in
                        // each describes the same word.
                        for (int i = 0; i < todayPracticedFlags.size(); i ++) {
                            if (todayPracticedFlags.get(i)) {
                                todayDoneTrackers.add(todayAllPracticedTrackers.get(i));
                            } else {
                                todayUndoneTrackers.add(todayAllPracticedTrackers.get(i));
                            }
                        }

                        // Words practised today but not yet flagged done take priority. They are
                        // tested, and today's done words start the supporters list.
                        if (todayUndoneTrackers.size() > 0) {
                            Log.wtf("SCRIPT_CASE", "have trackers need for test");
                            currentTrackers = todayUndoneTrackers;
                            currentSupporters = todayDoneTrackers;
                            // findSupporters reads the two fields set just above, so the order of
                            // these assignments matters.
                            findSupporters(new FindSupportersTask.Callback() {
                                @Override
                                public void onDone(ArrayList<SparseArray<String>> queriedSupporters) {
                                    progressBar.setVisibility(View.GONE);
                                    // Appends after today's done words, which stay at the front of
                                    // the list.
                                    currentSupporters.addAll(queriedSupporters);
                                    mainContainer.addView(renderTestButton(getResources().getString(R.string.quick_test), TestActivity.TYPE_QUICK));
                                }
                            });
                        } else {
                            Log.wtf("SCRIPT_CASE", "not have trackers need for test");
                            final ArrayList<SparseArray<String>> todayNotfirstPracticedTrackers = new ArrayList<>();
                            final ArrayList<SparseArray<String>> todayFirstPracticedTrackers = new ArrayList<>();

                            // A count of exactly 1 puts a word in the first-practised list and any
                            // other count puts it in the other list. The first list measures
                            // today's new words; the second feeds the review count below.
                            for (int i = 0; i < todayPracticedCounts.size(); i ++) {
                                if (todayPracticedCounts.get(i) == 1) {
                                    todayFirstPracticedTrackers.add(todayAllPracticedTrackers.get(i));
                                } else {
                                    todayNotfirstPracticedTrackers.add(todayAllPracticedTrackers.get(i));
                                }
                            }

                            // Today's quota of new words is met, e.g. dailyNumWords 10 with ten
                            // words whose count is 1.
                            if (todayFirstPracticedTrackers.size() >= dailyNumWords) {
                                Log.wtf("SCRIPT_CASE", "practiced today");
                                // Words already waiting unpractised count toward tomorrow's quota.
                                // With 10 daily and 4 waiting, 6 more must be chosen; with 10 or
                                // more waiting the result is zero or less and tomorrow is ready.
                                final int numWordsForTomorrow = dailyNumWords - notPracticedTrackers.size();

                                if (numWordsForTomorrow <= 0) {
                                    Log.wtf("SCRIPT_CASE", "selected words for tomorrow");

                                    new CountPracticedWordsTask(context, openRdb, new CountPracticedWordsTask.Callback() {
                                        @Override
                                        public void onDone(int numWords) {

                                            // Day index from the total practised count minus
                                            // today's new words. With 35 total, 10 new today and
                                            // 10 daily, (35 - 10) / 10 = 2 by integer division.
                                            final int dayNth = (numWords - todayFirstPracticedTrackers.size()) / dailyNumWords;
                                            // The number of review rounds wanted for that day
                                            // comes from Shared.
                                            final int numReviews = shared.getDailyNumReviewsOfDayNth(dayNth);
                                            final int numReviewedTrackers = todayNotfirstPracticedTrackers.size();
                                            // Review round already under way. 15 words reviewed
                                            // today with 10 daily gives 1 by integer division,
                                            // which the button shows as round 2.
                                            final int reviewNth = numReviewedTrackers / dailyNumWords;

                                                Log.wtf("review_indexes", "-------------------");
                                                Log.wtf("review_indexes day_nth", String.valueOf(dayNth));
                                                Log.wtf("review_indexes num_reviews", String.valueOf(numReviews));
                                                Log.wtf("review_indexes num_reviewed_trackers", String.valueOf(numReviewedTrackers));
                                                Log.wtf("review_indexes review_nth", String.valueOf(reviewNth));

                                            // Reviews remain while fewer than dailyNumWords ×
                                            // numReviews words have been reviewed today, e.g.
                                            // fewer than 10 × 3 = 30.
                                            if (numReviewedTrackers < dailyNumWords * numReviews) {
                                                Log.wtf("SCRIPT_CASE", "need to review more");
                                                // Asks for the reviews still owed, capped at one
                                                // day's quota. 30 owed minus 25 done gives 5; 30
                                                // minus 15 gives 15, which is capped to 10.
                                                int numTrackersNeed = dailyNumWords * numReviews - numReviewedTrackers < dailyNumWords ? dailyNumWords * numReviews - numReviewedTrackers : dailyNumWords;

                                                    Log.wtf("review_indexes num_trackers_need", String.valueOf(numTrackersNeed));

                                                new FindReviewTrackersTask(context, openRdb, numTrackersNeed, new FindReviewTrackersTask.Callback() {
                                                    @Override
                                                    public void onDone(final ArrayList<SparseArray<String>> reviewTrackers) {
                                                        // An empty result takes the same path as having no
                                                        // reviews left.
                                                        if (reviewTrackers.size() > 0) {
                                                            Log.wtf("SCRIPT_CASE", "found one or more tracker to review");
                                                                Log.wtf("review_indexes num_trackers_found", String.valueOf(reviewTrackers.size()));

                                                            // Only the trackers are replaced on this path.
                                                            // currentSupporters is not reset here, so
                                                            // findSupporters and the addAll below build on
                                                            // whatever it already holds.
                                                            currentTrackers = reviewTrackers;
                                                            findSupporters(new FindSupportersTask.Callback() {
                                                                @Override
                                                                public void onDone(ArrayList<SparseArray<String>> queriedSupporters) {
                                                                    progressBar.setVisibility(View.GONE);
                                                                    currentSupporters.addAll(queriedSupporters);

                                                                    // The string is filled with the 1-based round and
                                                                    // the total, e.g. reviewNth 1 and numReviews 3 give
                                                                    // 2 and 3.
                                                                    Button btReview = renderPracticeButton(
                                                                        String.format(Locale.getDefault(), getResources().getString(R.string.review_nth_of_all), reviewNth+1, numReviews)
                                                                    );
                                                                    mainContainer.addView(btReview);
                                                                }
                                                            });
                                                        } else {
                                                            Log.wtf("SCRIPT_CASE", "not found any tracker to review");
                                                            progressBar.setVisibility(View.GONE);
                                                            goNotifyUpgradeOrRenderRandomTestBoard();
                                                        }
                                                    }
                                                }).execute();
                                            } else {
                                                Log.wtf("SCRIPT_CASE", "don't need to review more");
                                                progressBar.setVisibility(View.GONE);
                                                goNotifyUpgradeOrRenderRandomTestBoard();
                                            }
                                        }
                                    }).execute();
                                } else {
                                    Log.wtf("SCRIPT_CASE", "not selected words for tomorrow");
                                    progressBar.setVisibility(View.GONE);
                                    // The board asks for the missing count. The "more" wording is
                                    // used when part of the quota is already chosen, e.g. 6
                                    // missing out of 10.
                                    LinearLayout linearLayout = renderAddWordsBoard(
                                        numWordsForTomorrow,
                                        numWordsForTomorrow < dailyNumWords ?
                                            getResources().getString(R.string.select_more_words_for_tomorrow) :
                                            getResources().getString(R.string.select_words_for_tomorrow)
                                    );
                                    mainContainer.addView(linearLayout);
                                }
                            } else {
                                Log.wtf("SCRIPT_CASE", "not practiced today");
                                // Clearing this flag lets the upgrade notice for plan -10 appear
                                // again once today's work is finished.
                                shared.setUpgradedTodayNotified(false);

                                // New words still owed today minus words already waiting. With 10
                                // daily, 3 first-practised and 9 waiting, 7 are owed and -2 need
                                // selecting, so no selection is needed.
                                final int numWordsForToday = dailyNumWords - todayFirstPracticedTrackers.size();
                                final int numWordsNeedSelect = numWordsForToday - notPracticedTrackers.size();

                                if (numWordsNeedSelect <= 0) {
                                    Log.wtf("SCRIPT_CASE", "selected words for today");
                                    // pick not practiced words to practice

                                    // get trackers and supporters
                                    ArrayList<SparseArray<String>> trackers = new ArrayList<>();
                                    // Copies at most numWordsForToday waiting words; with 7 owed
                                    // and 9 waiting, the loop stops after index 6. On this branch
                                    // numWordsForToday is at least 1 and the waiting list is not
                                    // empty, so at least one word is taken.
                                    for (int i=0; i<notPracticedTrackers.size(); i++) {
                                        trackers.add(notPracticedTrackers.get(i));
                                        if (i == numWordsForToday - 1) break;
                                    }
                                    currentTrackers = trackers;
                                    // This assigns the same list object the callback received, so
                                    // the addAll below also grows that argument list.
                                    currentSupporters = todayAllPracticedTrackers;

                                    findSupporters(new FindSupportersTask.Callback() {
                                        @Override
                                        public void onDone(ArrayList<SparseArray<String>> queriedSupporters) {
                                            progressBar.setVisibility(View.GONE);
                                            currentSupporters.addAll(queriedSupporters);

                                            Button btPractice = renderPracticeButton(getResources().getString(R.string.practice_today_words));
                                            mainContainer.addView(btPractice);
                                        }
                                    });
                                } else {
                                    Log.wtf("SCRIPT_CASE", "not selected words for today");
                                    progressBar.setVisibility(View.GONE);
                                    // For example, 10 daily, none practised and 3 waiting asks for
                                    // 7, using the "more" wording because 7 < 10.
                                    LinearLayout linearLayout = renderAddWordsBoard(
                                        numWordsNeedSelect,
                                        numWordsNeedSelect < dailyNumWords ?
                                            getResources().getString(R.string.select_more_words_for_today) :
                                            getResources().getString(R.string.select_words_for_today)
                                    );
                                    mainContainer.addView(linearLayout);
                                }
                            }
                        }
                    }
                }).execute();
            }
        }).execute();
    }

    /**
     * Requests supporters so that trackers plus supporters reach at least four, and never fewer
     * supporters than there are trackers. lowerBound is always 4. With 2 trackers and 0 supporters
     * the request is max(2, 2) = 2; with 1 tracker it is max(1, 3) = 3; with 6 trackers and 5
     * supporters it is max(6, -7) = 6.
     */
    private void findSupporters(FindSupportersTask.Callback callback) {
        int lowerBound = Math.max(4, 2);
        int maximumNumNeeded = lowerBound - (currentTrackers.size() + currentSupporters.size());
        int numNeeded = Math.max(currentTrackers.size(), maximumNumNeeded);

        // Every word already in either list is excluded from the query, so no word is returned
        // twice.
        ArrayList<SparseArray<String>> excludedTrackers = new ArrayList<>();
        excludedTrackers.addAll(currentTrackers);
        excludedTrackers.addAll(currentSupporters);

        new FindSupportersTask(context, openRdb, numNeeded, excludedTrackers, callback).execute();
    }

    /**
     * While the plan is -10, the upgrade screen opens once until the notified flag is cleared
     * again by the not-practised branch, and it is told to return to Main. Otherwise, including
     * later runs on the same day, the random test board is shown.
     */
    private void goNotifyUpgradeOrRenderRandomTestBoard() {
        if (shared.getUpgradedPlan() == -10 && !shared.getUpgradedTodayNotified()) {
            shared.setUpgradedTodayNotified(true);
            Intent intent = new Intent(context, UpgradeActivity.class);
            intent.putExtra("nextActivity", "Main");
            startActivity(intent);
        } else {
            // The block on ads for a new trial ends once the script reaches this end state.
            Shared.preventAdsForNewTrial = false;
            mainContainer.addView(renderRandomTestBoard());
        }
    }

    /**
     * Builds the setup entry board with a start button and, only when the stored identity has no
     * auth_key, a login button.
     */
    private LinearLayout renderWelcomeBoard() {
        LinearLayout linearLayout = Util.createBoardLayout(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, Util.dpToPx(context, 20), 0, Util.dpToPx(context, 20));

        Button btStartMyCourse = new Button(context);
        Styles.styleButtonWhite(context, btStartMyCourse);
        btStartMyCourse.setLayoutParams(layoutParams);
        btStartMyCourse.setText(getResources().getString(R.string.start_my_course));
        btStartMyCourse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras chain the setup screens: native language first, then daily word
                // count, then topics, and back to Main, starting at step 1.
                Intent intent = new Intent(context, SelectNativeLanguageActivity.class);
                intent.putExtra("step", 1);
                intent.putExtra("nextActivity", "SelectDailyNumWords");
                intent.putExtra("nextActivity2", "SelectTopics");
                intent.putExtra("nextActivity3", "Main");
                startActivity(intent);
            }
        });
        btStartMyCourse.setVisibility(View.INVISIBLE); // to correctly calculate Util.makeAllChildrenHaveSameWidth
        linearLayout.addView(btStartMyCourse);

        if (shared.identity.getString("auth_key", "").isEmpty()) {
            Button btLogin = new Button(context, null, android.R.attr.buttonBarButtonStyle);
                btLogin.setTextColor(Color.WHITE);
            btLogin.setLayoutParams(layoutParams);
            btLogin.setText(getResources().getString(R.string.already_have_an_account));
            btLogin.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            btLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                }
            });
            btLogin.setVisibility(View.INVISIBLE); // to correctly calculate Util.makeAllChildrenHaveSameWidth
            linearLayout.addView(btLogin);
        }

        Util.makeAllChildrenHaveSameWidthAndVisible(linearLayout);
        return linearLayout;
    }

    /**
     * Starts the same kind of chain, but from the daily-word screen without billing, followed by
     * an intro screen, topics and Main.
     */
    private void goToSelectDailyNumWordsActivity() {
        Intent intent = new Intent(context, SelectDailyNumWordsNoBillingActivity.class);
        intent.putExtra("step", 1);
        intent.putExtra("nextActivity", "Intro");
        intent.putExtra("nextActivity2", "SelectTopics");
        intent.putExtra("nextActivity3", "Main");

        startActivity(intent);
    }

    /**
     * Builds an introduction text and an entrance test button. The button sends whatever
     * currentTrackers and currentSupporters hold when it is tapped.
     */
    private LinearLayout renderEntranceTestBoard() {
        LinearLayout linearLayout = Util.createBoardLayout(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, Util.dpToPx(context, 20), 0, Util.dpToPx(context, 20));

        TextView tvEntranceIntroduction = new TextView(context);
        tvEntranceIntroduction.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tvEntranceIntroduction.setTextColor(Color.WHITE);
        tvEntranceIntroduction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvEntranceIntroduction.setText(R.string.entrance_test_introduction);
        tvEntranceIntroduction.setLayoutParams(layoutParams);
        linearLayout.addView(tvEntranceIntroduction);

        Button btTakeEntranceTest = renderTestButton(getResources().getString(R.string.action_take_the_entrance_test), TestActivity.TYPE_ENTRANCE);
        btTakeEntranceTest.setLayoutParams(layoutParams);
        linearLayout.addView(btTakeEntranceTest);

        return linearLayout;
    }

    /**
     * Adds its board straight to mainContainer. It shows a creating message with the spinner for 4
     * seconds, then the success message and a continue button that opens the daily-word setup.
     */
    private void renderPersonalProgramCreating() {
        LinearLayout linearLayout = Util.createBoardLayout(context);
        mainContainer.addView(linearLayout);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, Util.dpToPx(context, 20), 0, Util.dpToPx(context, 20));

        final TextView tvCreating = new TextView(context);
        tvCreating.setTextColor(Color.WHITE);
        tvCreating.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvCreating.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tvCreating.setLayoutParams(layoutParams);
        linearLayout.addView(tvCreating);

        final Button btContinue = new Button(context);
        Styles.styleButtonWhite(context, btContinue);
        btContinue.setText(R.string.action_lets_go);
        btContinue.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_forward, 0);
        btContinue.setCompoundDrawablePadding(Util.dpToPx(context, 5));
        btContinue.setLayoutParams(layoutParams);
        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSelectDailyNumWordsActivity();
            }
        });
        linearLayout.addView(btContinue);

        tvCreating.setText(R.string.creating_a_personal_study_program_for_you);
        progressBar.setVisibility(View.VISIBLE);
        btContinue.setVisibility(View.GONE);

        // new Handler() binds to the calling thread's looper, here the main thread, so run() may
        // change views; the delay is 4000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvCreating.setText(R.string.successfully_created_your_personal_study_program);
                progressBar.setVisibility(View.GONE);
                btContinue.setVisibility(View.VISIBLE);
            }
        }, 4000);
    }

    /**
     * selectableNum becomes a format argument of message in renderSelectWordsButton, so message
     * needs one matching integer placeholder.
     */
    private LinearLayout renderAddWordsBoard(int selectableNum, String message) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, Util.dpToPx(context, 20), 0, Util.dpToPx(context, 20));

        Button btAddWords = renderSelectWordsButton(selectableNum, message);
        btAddWords.setLayoutParams(layoutParams);
        btAddWords.setVisibility(View.INVISIBLE); // to correctly calculate Util.makeAllChildrenHaveSameWidth

        Button btSearchForAVocabulary = renderSearchWordButton();
        btSearchForAVocabulary.setLayoutParams(layoutParams);
        btSearchForAVocabulary.setVisibility(View.INVISIBLE); // to correctly calculate Util.makeAllChildrenHaveSameWidth

        LinearLayout linearLayout = Util.createBoardLayout(context);
        linearLayout.addView(btAddWords);
        linearLayout.addView(btSearchForAVocabulary);
        Util.makeAllChildrenHaveSameWidthAndVisible(linearLayout);

        return linearLayout;
    }

    /**
     * Returns the board at once. A later async query decides whether a random test button is
     * inserted (at least two words needed) and reveals the closing text when it finishes.
     */
    private LinearLayout renderRandomTestBoard() {
        LinearLayout linearLayout = Util.createBoardLayout(context);

        LinearLayout.LayoutParams tvLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tvLayoutParams.setMargins(0, Util.dpToPx(context, 0), 0, Util.dpToPx(context, 60));

        final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The button margins are shared with the test button added later in the callback, which is
        // why they are final.
        buttonLayoutParams.setMargins(0, Util.dpToPx(context, 0), 0, Util.dpToPx(context, 30));
        LinearLayout.LayoutParams dashboardButtonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        final TextView tvTodayEnding = new TextView(context);
        tvTodayEnding.setLayoutParams(tvLayoutParams);
        tvTodayEnding.setTextColor(Color.WHITE);
        tvTodayEnding.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tvTodayEnding.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTodayEnding.setText(getResources().getString(R.string.today_completed_let_comeback_tomorrow));
        tvTodayEnding.setVisibility(View.INVISIBLE); // to add a little delay to make text adjust before show
        linearLayout.addView(tvTodayEnding);

        final LinearLayout buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        buttonsLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        linearLayout.addView(buttonsLayout);

        Button btDashboard = renderDashboardButton();
        btDashboard.setLayoutParams(buttonLayoutParams);
        btDashboard.setVisibility(View.INVISIBLE);
        buttonsLayout.addView(btDashboard);

        Button btSearchWord = renderSearchWordButton();
        btSearchWord.setLayoutParams(dashboardButtonLayoutParams);
        btSearchWord.setVisibility(View.INVISIBLE);
        buttonsLayout.addView(btSearchWord);

        // The dashboard and search buttons stay invisible until
        // makeAllChildrenHaveSameWidthAndVisible runs inside the callback.
        new FindRandomTestTrackersTask(context, openRdb, new FindRandomTestTrackersTask.Callback() {
            @Override
            public void onDone(final ArrayList<SparseArray<String>> randomTestTrackers) {
                // The random-test words replace the trackers, while the supporters keep whatever
                // earlier paths left and gain the words found here.
                currentTrackers = randomTestTrackers;
                findSupporters(new FindSupportersTask.Callback() {
                    @Override
                    public void onDone(ArrayList<SparseArray<String>> queriedSupporters) {
                        currentSupporters.addAll(queriedSupporters);
                        // Two words in total are needed before the test button is added.
                        if (currentTrackers.size() + currentSupporters.size() >= 2) {
                            Button btTakeRandomTest = renderTestButton(getResources().getString(R.string.random_test), TestActivity.TYPE_RANDOM);
                            btTakeRandomTest.setLayoutParams(buttonLayoutParams);
                            btTakeRandomTest.setVisibility(View.INVISIBLE); // to correctly calculate Util.makeAllChildrenHaveSameWidth
                            // Index 0 places the test button above the dashboard and search
                            // buttons.
                            buttonsLayout.addView(btTakeRandomTest, 0);
                            Util.makeAllChildrenHaveSameWidthAndVisible(buttonsLayout);
                        }
                        tvTodayEnding.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).execute();

        return linearLayout;
    }

    private Button renderDashboardButton() {
        Button btDashboard = new Button(context);
        btDashboard.setText(getResources().getString(R.string.view_stats));
        btDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                startActivity(intent);
            }
        });
        Styles.styleButtonAccent(context, btDashboard);
        return btDashboard;
    }

    /**
     * Builds a white practice button labelled with text, which opens PracticeActivity.
     */
    private Button renderPracticeButton(String text) {
        Button btPractice = new Button(context);
        Styles.styleButtonWhite(context, btPractice);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        btPractice.setLayoutParams(layoutParams);

        btPractice.setText(text);
        btPractice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PracticeActivity.class);
                // Both lists are read at click time, so they hold whatever the latest callback
                // assigned.
                intent.putExtra("trackers", currentTrackers);
                intent.putExtra("supporters", currentSupporters);
                startActivity(intent);
            }
        });

        return btPractice;
    }

    private Button renderTestButton(String text, final int test_type) {
        Button btTest = new Button(context);
        Styles.styleButtonWhite(context, btTest);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        btTest.setLayoutParams(layoutParams);

        btTest.setText(text);
        btTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For non-entrance tests with ads on, RewardActivity opens first and is told to
                // forward to Test with the same extras.
                Intent intent;

                if (test_type != TestActivity.TYPE_ENTRANCE && shared.isAdEnabled()) { // the entrance test (type 1) goes straight to the test without a reward ad
                    intent = new Intent(context, RewardActivity.class);
                    intent.putExtra("forwardedActivity", "Test");
                } else {
                    intent = new Intent(context, TestActivity.class);
                }

                intent.putExtra("trackers", currentTrackers);
                intent.putExtra("supporters", currentSupporters);
                intent.putExtra("test_type", test_type);
                startActivity(intent);
            }
        });
        return btTest;
    }

    private Button renderSelectWordsButton(final int selectableCount, String message) {
        Button btSelectWords = new Button(context);
        Styles.styleButtonWhite(context, btSelectWords);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        btSelectWords.setLayoutParams(layoutParams);

        // message is used as the format pattern with selectableCount as its argument, e.g. a
        // pattern taking one integer and the value 7.
        btSelectWords.setText(String.format(Locale.getDefault(), message, selectableCount));
        btSelectWords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectWordsIntent = new Intent(getApplicationContext(), SelectWordsActivity.class);

                // The count is handed over through SelectWordsActivity's static setter before the
                // start, not as an intent extra.
                SelectWordsActivity.setSelectableCount(context, selectableCount);
                startActivity(selectWordsIntent);
            }
        });
        return btSelectWords;
    }

    /**
     * A borderless, white, 13sp button that opens SearchWordActivity; callers set its margins and
     * visibility.
     */
    private Button renderSearchWordButton() {
        Button button = new Button(context, null, android.R.attr.buttonBarButtonStyle);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        button.setLayoutParams(layoutParams);

        button.setTextColor(Color.WHITE);
        button.setText(getResources().getString(R.string.search_for_a_word));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(
                    new Intent(getApplicationContext(), SearchWordActivity.class)
                );
            }
        });
        return button;
    }

    /**
     * Builds the expired-access board. Its wording depends on isPeriodPlan: an expired
     * subscription with a renew action, or an expired trial with an upgrade action. A second
     * button opens all upgrade options.
     */
    private LinearLayout renderUpgradeBoard() {
        LinearLayout linearLayout = Util.createBoardLayout(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, Util.dpToPx(context, 20), 0, Util.dpToPx(context, 20));

        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );

        TextView tvUpgrade = new TextView(context);
        tvUpgrade.setLayoutParams(layoutParams);
        tvUpgrade.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tvUpgrade.setTextColor(Color.WHITE);
        tvUpgrade.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        linearLayout.addView(tvUpgrade);


        final LinearLayout buttonsLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(rootLayoutParams);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        buttonsLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        linearLayout.addView(buttonsLayout);

        Button btUpgradeToPro = new Button(context);
        Styles.styleButtonAccent(context, btUpgradeToPro);
        btUpgradeToPro.setLayoutParams(layoutParams);
        if (shared.isPeriodPlan()) {
            tvUpgrade.setText(R.string.your_subscription_is_expired);
            btUpgradeToPro.setText(R.string.action_renew);
        } else {
            tvUpgrade.setText(R.string.your_trial_is_expired);
            btUpgradeToPro.setText(R.string.action_upgrade_to_pro);
        }
        btUpgradeToPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int upgradedPlan = shared.getUpgradedPlan();
                // Plans 5 to 8 buy their own period again; any other stored plan, including -10,
                // goes to upgradeToPro.
                switch (upgradedPlan) {
                    case 5: // monthly
                        upgradeToMonthly();
                        break;
                    case 6: // quarterly
                        upgradeToQuarterly();
                        break;
                    case 7: // half-yearly
                        upgradeToHalfYearly();
                        break;
                    case 8: // yearly
                        upgradeToYearly();
                        break;
                    default:
                        upgradeToPro();
                        break;
                }
                // From this tap on, billing errors are shown to the user in a dialog.
                upgradeErrorSilent = false;
            }
        });
        btUpgradeToPro.setVisibility(View.INVISIBLE);
        buttonsLayout.addView(btUpgradeToPro);

        Button btAllOptions = new Button(context);
        Styles.styleButtonWhite(context, btAllOptions);
        btAllOptions.setLayoutParams(layoutParams);
        btAllOptions.setText(R.string.action_all_options);
        btAllOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UpgradeOptionsActivity.class);
                startActivity(intent);
            }
        });
        btAllOptions.setVisibility(View.INVISIBLE);
        buttonsLayout.addView(btAllOptions);

        // Equalises the widths of the two invisible buttons and then reveals them.
        Util.makeAllChildrenHaveSameWidthAndVisible(buttonsLayout);

        return linearLayout;
    }

    /**
     * Opens a new MainActivity only when paid-period or lifetime access is now active; this
     * instance is not finished here.
     */
    private void checkIfUpgraded() {
        if (shared.isPeriodAccess() || shared.isLifetimeAccess()) startActivity(new Intent(context, MainActivity.class));
    }

    /**
     * Queues the stored plan, billing payload and upgrade time under the key "upgraded" in
     * Shared's pending sync changes, but only for paid-period or lifetime access. A JSONException
     * is shown as a long toast.
     */
    private void saveUpgradedPlanToSync() {
        int upgradedPlan = shared.getUpgradedPlan();
        String upgradedBillingPayload = shared.getUpgradedBillingPayload();
        String upgradedTime = shared.getUpgradedTime();

        Log.wtf("upgraded_plan", upgradedPlan+" | "+upgradedBillingPayload);
        if (shared.isPeriodAccess() || shared.isLifetimeAccess()) {
            try {
                JSONObject upgradedJSON = new JSONObject();
                upgradedJSON.put("plan", upgradedPlan);
                upgradedJSON.put("billing_payload", upgradedBillingPayload);
                upgradedJSON.put("upgraded_time", upgradedTime);

                JSONObject syncChangesJSON = new JSONObject();
                syncChangesJSON.put("upgraded", upgradedJSON);

                shared.addSyncChanges(syncChangesJSON);
            } catch (JSONException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void updateViewOnBillingStateChange(boolean success, String errorMessage) {
        super.updateViewOnBillingStateChange(success, errorMessage);

        if (!errorMessage.isEmpty() && !upgradeErrorSilent) {
            String message = "";
            // The alert title depends on whether the stored plan is a period plan: renewal failed
            // or upgrade failed.
            if (shared.isPeriodPlan()) {
                message = getResources().getString(R.string.renew_failed);
            } else {
                message = getResources().getString(R.string.upgrade_failed);
            }
            Util.alert(context, message, errorMessage);
        }

        // currentPlan and currentUpgradedTime are set only in onCreate, so they are compared with
        // the latest stored plan here.
        if (!shared.checkIsCurrentPlan(currentPlan, currentUpgradedTime)) {
            saveUpgradedPlanToSync();
            syncUp();
            checkIfUpgraded();
        }
    }
}
