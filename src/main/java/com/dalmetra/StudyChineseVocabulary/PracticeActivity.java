/*
 * Runs a vocabulary practice session over a list of items passed in the intent, split into groups
 * of four consecutive items. Each group moves through a start board, a matching board, then
 * translating, listening and finding questions, and re-asks failed exercises until an item reaches
 * three attempts in that exercise; renderNextBoard picks each next board from the status and
 * attempt maps. Pronunciation audio is downloaded one group ahead and loaded into a SoundPool, and
 * that enables the group's start button. When a group ends, a background task writes its results
 * to the my_word table and queues sync changes; the continue button unlocks once every group's
 * task has finished.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nex3z.flowlayout.FlowLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PracticeActivity extends LocalizedBaseActivity {

    /**
     * Extra keys for two serialized lists of SparseArray items: the items being practiced, and
     * optional extra items whose words and translations only serve as wrong answer options.
     */
    public static final String EXTRA_TRACKERS = "trackers";
    public static final String EXTRA_SUPPORTERS = "supporters";
    /**
     * Keys inside each item's SparseArray. Word and translation drive every board; word and
     * pronunciation build the audio URI; phonetic is only used to build the sync id in the save
     * task.
     */
    public static final int TRACKER_WORD = 1;
    public static final int TRACKER_PHONETIC = 2;
    public static final int TRACKER_TRANSLATION = 3;
    public static final int TRACKER_PRONUNCIATION = 4;

    /**
     * Exercise ids, used both as keys in each item's status and attempt maps and as the suffix of
     * the shuffle cache key. Boards cycle translating, then listening, then finding, as
     * getExerciseAfter maps them.
     */
    private static final int EXERCISE_TRANSLATING = 1;
    private static final int EXERCISE_FINDING = 2;
    private static final int EXERCISE_LISTENING = 3;

    /**
     * Milliseconds before the next board appears: the short delay after a correct answer or a
     * finished matching board, the slow one after a wrong answer, which leaves the marked options
     * on screen longer. BOARD_CHANGING_ANIM_DUR is the animation length passed to changeBoard.
     */
    private static final int BOARD_CHANGING_DELAY = 1000;
    private static final int BOARD_CHANGING_DELAY_SLOW = 2500;
    private static final int BOARD_CHANGING_DELAY_SLOWER = 4000;
    private static final int BOARD_CHANGING_ANIM_DUR = 200;

    /**
     * Per-exercise status of an item. Every value but NOT_YET counts as done for group completion;
     * ERROR is recorded only for a null answer, does not count as an attempt, and makes the save
     * task skip the item. STATUS_PASSED is also the base of the saved scores.
     */
    private static final int STATUS_NOT_YET = 0;
    private static final int STATUS_PASSED = 1;
    private static final int STATUS_FAILED = 2;
    private static final int STATUS_ERROR = 3;
    /**
     * An exercise is asked again only while its attempt count is below 3, so an item gets at most
     * three tries per exercise; an item is easy when it passed each exercise within one attempt.
     */
    private static final int PRACTICED_MAX_COUNT = 3;
    private static final int PRACTICED_EASY_THRESHOLD = 1;
    /**
     * Items are grouped by index in fours: indexes 0 to 3 form group 0, 4 to 7 group 1, and so on.
     */
    private static final int PRACTICE_GROUP_SIZE = 4;

    /**
     * Each question shows this many options, one correct and three drawn from other items and
     * supporters; parseExtras rejects input with fewer than four items and supporters combined.
     * TRACKER_MIN_COUNT is public and equals one full group.
     */
    private static final int ANSWER_OPTION_COUNT = 4;
    public static final int TRACKER_MIN_COUNT = PRACTICE_GROUP_SIZE;

    /**
     * How long an online group's start board waits for its audio before offering the offline start
     * button.
     */
    private static final int ONLINE_START_ENABLED_TIMEOUT = 10 * 1000;
    /**
     * Static cache from an index list and exercise, such as the key "[0, 1, 2, 3].1", to the
     * shuffled order used for that pass. Being static, it outlives the activity, so the same list
     * and exercise keep the same order across sessions in one process.
     */
    private static HashMap<String, ArrayList<Integer>> shuffledTrackerIndexesHolder = new HashMap<>();

    private Context context;
    private Shared shared;
    private SQLiteDatabase openWdb;
    /**
     * Replaced by parseExtras with the intent's lists. Supporters stays an empty list when the
     * extra is missing, so the option-building loops need no null check.
     */
    private ArrayList<SparseArray<String>> trackers = new ArrayList<>();
    private ArrayList<SparseArray<String>> supporters = new ArrayList<>();

    /**
     * Per group, true once its audio download started with the network available; the offline
     * start button sets it back to false. While it is false, getStreamId returns no sound for the
     * current group.
     */
    private SparseBooleanArray practiceGroupOnlineMap = new SparseBooleanArray();
    /**
     * Item index to a map from exercise id to the latest status; every item starts with all three
     * exercises NOT_YET.
     */
    private SparseArray<SparseIntArray> practiceStatusMap = new SparseArray<>();
    /**
     * Item index to a map from exercise id to the number of answered attempts, which caps
     * re-practice and decides whether an item is easy.
     */
    private SparseArray<SparseIntArray> practicedCountMap = new SparseArray<>();
    /**
     * One start button per group, created disabled and enabled by enablePracticeGroupStartButton
     * when the group's audio is ready or cannot be fetched. Keeping them here lets that state be
     * set before the group's start board is drawn.
     */
    private SparseArray<Button> practiceGroupStartButtonMap = new SparseArray<>();
    /**
     * Group whose boards are shown; renderNextBoard advances it when a group finishes.
     */
    private int currentPracticeGroupIndex = 0;
    /**
     * Number of finished save tasks; the end button is enabled when it equals the group count.
     */
    private int practiceGroupLogSavedCount = 0;

    private SoundPool soundPool;
    /**
     * Item index to the SoundPool sound id that load returned for its downloaded file, or 0 when
     * the download failed. An entry exists only after its group's download finished, which
     * checkIfSoundsReady uses as the readiness test.
     */
    private SparseIntArray streamIdMap = new SparseIntArray();
    /**
     * Text colours: default for open options, black for selected or correct ones, light grey for
     * disabled or settled ones.
     */
    private int defaultColor;
    private int blackColor;
    private int disabledColor;
    /**
     * Per-group download progress bar (range 0 to 1000) and its text; only the current group's
     * pair is attached to progressBarContainer.
     */
    private SparseArray<ProgressBar> progressBarMap = new SparseArray<>();
    private SparseArray<TextView> progressTextMap = new SparseArray<>();
    /**
     * Every download task started, kept so that all can be cancelled on destroy or when a late
     * callback finds the sound pool gone.
     */
    private ArrayList<DownloadFilesTask> downloadFilesTasks = new ArrayList<>();
    private LinearLayout progressBarContainer;
    private AdView mBannerAd;
    private LinearLayout bottomAdContainer;
    /**
     * Continue button on the result board; it stays disabled until every group's save task has
     * finished, then opens MainActivity and finishes this activity.
     */
    private Button endButton;
    /**
     * Posts the delayed board changes, which onDestroy drops so that no board is drawn after the
     * sound pool is released.
     */
    private Handler boardChangingHandler = new Handler();
    /**
     * The set that the current re-practice pass runs over, fixed when the pass starts so that
     * trackers passed during it do not change the order it is asked in.
     */
    private ArrayList<Integer> rePracticeTrackerIndexes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_practice);
        context = this;
        shared = new Shared(context);
        OpenDbHelper openDbHelper = new OpenDbHelper(context);
        openWdb = openDbHelper.getWritableDatabase();

        progressBarContainer = findViewById(R.id.progress_bar_container);
        bottomAdContainer = findViewById(R.id.bottom_ad_container);
        RelativeLayout mainContainer = findViewById(R.id.main_container);
        defaultColor = getResources().getColor(R.color.colorTextBlack);
        blackColor = Color.BLACK;
        disabledColor = Color.parseColor("#BBBBBB");

        // The init steps below size their maps by trackers, so parseExtras must succeed first; on
        // failure only the error board is shown and no sound pool or download is created.
        if (parseExtras()) {
            initPracticeStatusMap();
            initPracticedCountMap();
            initPracticeGroupStartButtonMap();
            initProgressMaps();
            initEndButton();
            initPracticeGroupOnlineMap();
            // The sound pool must exist before any download callback runs, because onDone treats a
            // null pool as a destroyed activity and stops.
            initSoundPool();
            // Starts fetching group 0's audio; with loadNextOnFinish true, group 1 is fetched once
            // group 0's download ends, keeping one group prefetched.
            loadPracticeGroup_AudioStreams(currentPracticeGroupIndex, true);
            progressBarContainer.addView(progressBarMap.get(currentPracticeGroupIndex));
            progressBarContainer.addView(progressTextMap.get(currentPracticeGroupIndex));
            // The first group's start board; its start button stays disabled until the audio step
            // enables it.
            mainContainer.addView(renderPracticeGroupStartBoard());
        } else {
            mainContainer.addView(renderExceptionBoard());
        }

        // The banner is created and requested only when Shared reports ads enabled; otherwise
        // mBannerAd stays null and onDestroy skips it.
        if (shared.isAdEnabled()) {
            initBannerAd();
            loadBannerAd();
        }
    }

    /**
     * Cancels downloads and pending board changes and releases the sound pool and the banner.
     * Clearing soundPool lets late download callbacks see that the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.wtf("activity_life", "destroy");
        releaseDownloadFilesTasks();
        boardChangingHandler.removeCallbacksAndMessages(null);
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = null;
        if (mBannerAd != null) {
            mBannerAd.destroy();
        }
        mBannerAd = null;
    }

    /**
     * Cancels each download task with interruption and flushes it. Also called from a download
     * callback that arrives after the sound pool is gone.
     */
    private void releaseDownloadFilesTasks() {
        for (DownloadFilesTask task : downloadFilesTasks) {
            if (task != null) {
                task.cancel(true);
                task.flush();
            }
        }
    }

    /**
     * Rounds up, so a partial last group counts: 10 items give ceil(2.5) = 3 groups.
     */
    private int getPracticeGroupCount() {
        return (int) Math.ceil((float) trackers.size() / PRACTICE_GROUP_SIZE);
    }

    private int getPracticeGroup_FirstTrackerIndex(int practiceGroupIndex) {
        return practiceGroupIndex * PRACTICE_GROUP_SIZE;
    }

    /**
     * Clamped to the last item, so with 10 items group 2 spans 8 to min(11, 9) = 9.
     */
    private int getPracticeGroup_LastTrackerIndex(int practiceGroupIndex) {
        return Math.min((practiceGroupIndex + 1) * PRACTICE_GROUP_SIZE - 1, trackers.size() - 1);
    }

    /**
     * Consecutive indexes of the group, in order; this unshuffled list is the normal pass list
     * and, through toString, part of the shuffle cache key.
     */
    private ArrayList<Integer> getPracticeGroup_TrackerIndexes(int practiceGroupIndex) {
        ArrayList<Integer> trackerIndexes = new ArrayList<>();
        int firstIndex = getPracticeGroup_FirstTrackerIndex(practiceGroupIndex);
        int lastIndex = getPracticeGroup_LastTrackerIndex(practiceGroupIndex);

        for (int i = firstIndex; i <= lastIndex; i++) {
            trackerIndexes.add(i);
        }

        return trackerIndexes;
    }

    /**
     * Items of the group whose latest answer in the given exercise was wrong and that have fewer
     * than PRACTICED_MAX_COUNT attempts there. Example: an item that failed translating twice has
     * count 2 and is listed; after a third failure its count is 3 and it drops out while still
     * FAILED.
     */
    private ArrayList<Integer> getPracticeGroup_RePracticableTrackerIndexes(int practiceGroupIndex, int exercise) {
        ArrayList<Integer> trackerIndexes = new ArrayList<>();
        int firstIndex = getPracticeGroup_FirstTrackerIndex(practiceGroupIndex);
        int lastIndex = getPracticeGroup_LastTrackerIndex(practiceGroupIndex);

        for (int i = firstIndex; i <= lastIndex; i++) {
            int status = practiceStatusMap.get(i).get(exercise);
            int practicedCount = practicedCountMap.get(i).get(exercise);

            if (status == STATUS_FAILED && practicedCount < PRACTICED_MAX_COUNT) {
                trackerIndexes.add(i);
            }
        }

        return trackerIndexes;
    }

    /**
     * Counts exercises still NOT_YET across the group, from 3 per item at the start down to 0 when
     * the group is completed.
     */
    private int getPracticeGroup_RemainExerciseCount(int practiceGroupIndex) {
        int firstIndex = getPracticeGroup_FirstTrackerIndex(practiceGroupIndex);
        int lastIndex = getPracticeGroup_LastTrackerIndex(practiceGroupIndex);
        int remainCount = 0;

        for (int i = firstIndex; i <= lastIndex; i++) {
            if (practiceStatusMap.get(i).get(EXERCISE_TRANSLATING) == STATUS_NOT_YET) {
                remainCount += 1;
            }
            if (practiceStatusMap.get(i).get(EXERCISE_FINDING) == STATUS_NOT_YET) {
                remainCount += 1;
            }
            if (practiceStatusMap.get(i).get(EXERCISE_LISTENING) == STATUS_NOT_YET) {
                remainCount += 1;
            }
        }

        return remainCount;
    }

    /**
     * True when no item of the group has any exercise still NOT_YET; a failed or error status
     * counts as done.
     */
    private boolean getPracticeGroup_Completed(int practiceGroupIndex) {
        int firstIndex = getPracticeGroup_FirstTrackerIndex(practiceGroupIndex);
        int lastIndex = getPracticeGroup_LastTrackerIndex(practiceGroupIndex);
        for (int i = firstIndex; i <= lastIndex; i++) {
            if (practiceStatusMap.get(i).get(EXERCISE_TRANSLATING) == STATUS_NOT_YET
                    || practiceStatusMap.get(i).get(EXERCISE_FINDING) == STATUS_NOT_YET
                    || practiceStatusMap.get(i).get(EXERCISE_LISTENING) == STATUS_NOT_YET) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unloads the sound id recorded for each item of the group, including the 0 entries of failed
     * downloads; streamIdMap keeps the old ids.
     */
    private void unloadPracticeGroup_AudioStreams(int practiceGroupIndex) {
        int firstIndex = getPracticeGroup_FirstTrackerIndex(practiceGroupIndex);
        int lastIndex = getPracticeGroup_LastTrackerIndex(practiceGroupIndex);
        for (int i = firstIndex; i <= lastIndex; i++) {
            int streamId = streamIdMap.get(i);
            soundPool.unload(streamId);
        }
    }

    /**
     * These Current helpers apply the group helpers above to currentPracticeGroupIndex.
     */
    private int getCurrentPracticeGroup_FirstTrackerIndex() {
        return getPracticeGroup_FirstTrackerIndex(currentPracticeGroupIndex);
    }

    private int getCurrentPracticeGroup_LastTrackerIndex() {
        return getPracticeGroup_LastTrackerIndex(currentPracticeGroupIndex);
    }

    private ArrayList<Integer> getCurrentPracticeGroup_TrackerIndexes() {
        return getPracticeGroup_TrackerIndexes(currentPracticeGroupIndex);
    }

    private ArrayList<Integer> getCurrentPracticeGroup_RePracticableTrackerIndexes(int exercise) {
        return getPracticeGroup_RePracticableTrackerIndexes(currentPracticeGroupIndex, exercise);
    }

    private void unloadCurrentPracticeGroup_AudioStreams() {
        unloadPracticeGroup_AudioStreams(currentPracticeGroupIndex);
    }

    private boolean getCurrentPracticeGroup_Completed() {
        return getPracticeGroup_Completed(currentPracticeGroupIndex);
    }

    private int getCurrentPracticeGroup_RemainExerciseCount() {
        return getPracticeGroup_RemainExerciseCount(currentPracticeGroupIndex);
    }

    /**
     * Re-practice applies only after the group's first pass has completed, and then only while
     * some exercise still has an item to re-ask.
     */
    private boolean getShouldRePractice() {
        return getCurrentPracticeGroup_Completed() && (
                getCurrentPracticeGroup_RePracticableTrackerIndexes(EXERCISE_TRANSLATING) .size() > 0
                        || getCurrentPracticeGroup_RePracticableTrackerIndexes(EXERCISE_FINDING).size() > 0
                        || getCurrentPracticeGroup_RePracticableTrackerIndexes(EXERCISE_LISTENING).size() > 0
        );
    }

    /**
     * Reads both lists from the extras and accepts them only with at least one item and with items
     * plus supporters reaching ANSWER_OPTION_COUNT; otherwise it shows a toast and returns false.
     */
    private boolean parseExtras() {
        Bundle extras = getIntent().getExtras();
        ArrayList<SparseArray<String>> trackers = null;
        ArrayList<SparseArray<String>> supporters = null;
        if (extras != null) {
            //noinspection unchecked
            trackers = (ArrayList<SparseArray<String>>) extras.getSerializable(EXTRA_TRACKERS);
            //noinspection unchecked
            supporters = (ArrayList<SparseArray<String>>) extras.getSerializable(EXTRA_SUPPORTERS);
        }

        // Each question needs three wrong options from the other items and the supporters, which
        // this bound guarantees: with 2 items and 2 supporters, a question has 1 + 2 = 3
        // candidates.
        if (trackers == null
                || trackers.size() == 0
                || trackers.size() + (supporters == null ? 0 : supporters.size()) < ANSWER_OPTION_COUNT) {
            Toast.makeText(context, context.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            return false;
        }

        this.trackers = trackers;
        if (supporters != null) {
            this.supporters = supporters;
        }

        return true;
    }

    /**
     * Every item starts NOT_YET in all three exercises; the group checks and the board flow read
     * an entry for each index without null checks.
     */
    private void initPracticeStatusMap() {
        for (int trackerIndex = 0; trackerIndex < trackers.size(); trackerIndex++) {
            SparseIntArray map = new SparseIntArray();
            map.put(EXERCISE_TRANSLATING, STATUS_NOT_YET);
            map.put(EXERCISE_FINDING, STATUS_NOT_YET);
            map.put(EXERCISE_LISTENING, STATUS_NOT_YET);
            practiceStatusMap.put(trackerIndex, map);
        }
    }

    private void initPracticedCountMap() {
        for (int trackerIndex = 0; trackerIndex < trackers.size(); trackerIndex++) {
            SparseIntArray map = new SparseIntArray();
            map.put(EXERCISE_TRANSLATING, 0);
            map.put(EXERCISE_FINDING, 0);
            map.put(EXERCISE_LISTENING, 0);
            practicedCountMap.put(trackerIndex, map);
        }
    }

    /**
     * A null answer records ERROR without counting an attempt; true or false sets PASSED or FAILED
     * and adds one attempt. The status keeps only the latest answer, so passing on re-practice
     * replaces FAILED.
     */
    private void updatePracticeStatus(int trackerIndex, int exercise, Boolean is_correct) {
        if (is_correct == null) {
            practiceStatusMap.get(trackerIndex).put(exercise, STATUS_ERROR);
        } else {
            if (is_correct) {
                practiceStatusMap.get(trackerIndex).put(exercise, STATUS_PASSED);
            } else {
                practiceStatusMap.get(trackerIndex).put(exercise, STATUS_FAILED);
            }

            int practicedCount = practicedCountMap.get(trackerIndex).get(exercise);
            practicedCountMap.get(trackerIndex).put(exercise, practicedCount + 1);
        }
    }

    /**
     * Failed if the latest answer in any exercise was wrong.
     */
    private boolean getTrackerIsFailed(int trackerIndex) {
        return practiceStatusMap.get(trackerIndex).get(EXERCISE_TRANSLATING) == STATUS_FAILED
                || practiceStatusMap.get(trackerIndex).get(EXERCISE_FINDING) == STATUS_FAILED
                || practiceStatusMap.get(trackerIndex).get(EXERCISE_LISTENING) == STATUS_FAILED;
    }

    /**
     * Passed only when the latest answer in all three exercises was right.
     */
    private boolean getTrackerIsPassed(int trackerIndex) {
        return practiceStatusMap.get(trackerIndex).get(EXERCISE_TRANSLATING) == STATUS_PASSED
                && practiceStatusMap.get(trackerIndex).get(EXERCISE_FINDING) == STATUS_PASSED
                && practiceStatusMap.get(trackerIndex).get(EXERCISE_LISTENING) == STATUS_PASSED;
    }

    /**
     * Easy means passed with each exercise answered at most once, so right on the first try
     * everywhere; a skipped listening board counts as one attempt.
     */
    private boolean getTrackerIsEasy(int trackerIndex) {
        return getTrackerIsPassed(trackerIndex)
                && practicedCountMap.get(trackerIndex).get(EXERCISE_TRANSLATING) <= PRACTICED_EASY_THRESHOLD
                && practicedCountMap.get(trackerIndex).get(EXERCISE_FINDING) <= PRACTICED_EASY_THRESHOLD
                && practicedCountMap.get(trackerIndex).get(EXERCISE_LISTENING) <= PRACTICED_EASY_THRESHOLD;
    }

    /**
     * An item with an error status in any exercise is skipped by the save task.
     */
    private boolean getTrackerIsError(int trackerIndex) {
        return practiceStatusMap.get(trackerIndex).get(EXERCISE_TRANSLATING) == STATUS_ERROR
                || practiceStatusMap.get(trackerIndex).get(EXERCISE_FINDING) == STATUS_ERROR
                || practiceStatusMap.get(trackerIndex).get(EXERCISE_LISTENING) == STATUS_ERROR;
    }

    /**
     * Creates one disabled start button per group; its click handler is set when the group's start
     * board is built.
     */
    private void initPracticeGroupStartButtonMap() {
        for (int practiceGroupIndex = 0; practiceGroupIndex < getPracticeGroupCount(); practiceGroupIndex++) {
            Button startButton = new Button(context);
            Styles.styleButton(context, startButton);
            startButton.setEnabled(false);
            startButton.setText(getResources().getString(R.string.action_start));
            practiceGroupStartButtonMap.put(practiceGroupIndex, startButton);
        }
    }

    /**
     * Creates one horizontal bar with max 1000 and one bold text view per group; onProgress feeds
     * values in that range, and the text shows the value divided by 10 as a percent.
     */
    private void initProgressMaps() {
        for (int practiceGroupIndex = 0; practiceGroupIndex < getPracticeGroupCount(); practiceGroupIndex++) {
            ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(1000);
            progressBarMap.put(practiceGroupIndex, progressBar);

            TextView progressText = new TextView(context);
            progressText.setPadding(0, Util.dpToPx(context, 4), 0, Util.dpToPx(context, 4));
            progressText.setGravity(Gravity.CENTER);
            progressText.setTextColor(getResources().getColor(R.color.colorAccent));
            progressText.setTypeface(progressText.getTypeface(), Typeface.BOLD);
            progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            progressTextMap.put(practiceGroupIndex, progressText);
        }
    }

    /**
     * All groups start offline; loadPracticeGroup_AudioStreams marks a group online when it starts
     * a download.
     */
    private void initPracticeGroupOnlineMap() {
        for (int practiceGroupIndex = 0; practiceGroupIndex < getPracticeGroupCount(); practiceGroupIndex++) {
            practiceGroupOnlineMap.put(practiceGroupIndex, false);
        }
    }

    /**
     * Created once and disabled; onPostExecute of the last save task enables it, and
     * renderResultBoard places it.
     */
    private void initEndButton() {
        endButton = new Button(context, null, android.R.attr.buttonStyle);
        endButton.setText(getResources().getString(R.string.action_continue));
        endButton.setEnabled(false);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Swaps boards through Util.changeBoardAnimated with a 200 ms animation.
     */
    private void changeBoard(final ViewGroup currentBoardLayout, final ViewGroup newBoardLayout) {
        Util.changeBoardAnimated(context, currentBoardLayout, newBoardLayout, BOARD_CHANGING_ANIM_DUR, 300.0f);
    }

    /**
     * Returns the same shuffled order for the same index list and exercise on every call.
     * renderNextBoard reshuffles after each answer and finds the answered item's position with
     * indexOf, so without the cache the order would change mid-pass and items could repeat or be
     * skipped. The returned list is the cached instance itself.
     */
    private ArrayList<Integer> shuffleTrackerIndexes(ArrayList<Integer> trackerIndexes, int exercise) {
        String key = trackerIndexes.toString() + "." + exercise;

        if (shuffledTrackerIndexesHolder.containsKey(key)) {
            ArrayList<Integer> shuffledTrackerIndexes = shuffledTrackerIndexesHolder.get(key);
            Log.wtf("shuffleTrackerIndexes", key + " --> " + shuffledTrackerIndexesHolder.get(key).toString());
            return shuffledTrackerIndexes;
        }

        ArrayList<Integer> shuffledTrackerIndexes = new ArrayList<>(trackerIndexes);
        Collections.shuffle(shuffledTrackerIndexes);
        shuffledTrackerIndexesHolder.put(key, shuffledTrackerIndexes);
        Log.wtf("shuffleTrackerIndexes", key + " --> " + shuffledTrackerIndexesHolder.get(key).toString());
        return shuffledTrackerIndexes;
    }

    /**
     * Chooses and builds the board after an answer. currentTrackerIndexes is the list the pass
     * runs over, currentTrackerIndex the item just answered (or -1 before the first question), and
     * currentExercise its exercise. The result is the next item of the same pass, the first item
     * of the next exercise, the first item of a re-practice list, or, when the group is done, the
     * next group's start board or the result board after saving.
     */
    private LinearLayout renderNextBoard(ArrayList<Integer> currentTrackerIndexes,
                                         int currentTrackerIndex,
                                         int currentExercise,
                                         boolean currentIsRePractice) {
        // With currentTrackerIndex -1, indexOf returns -1, so the branch below that takes the
        // following position picks position 0 and the pass starts at its first shuffled item.
        ArrayList<Integer> shuffledCurrentTrackerIndexes = shuffleTrackerIndexes(currentTrackerIndexes, currentExercise);
        ArrayList<Integer> nextTrackerIndexes;
        int nextExercise;

        // Case one keeps the same list: a normal pass while the group is not completed, or a
        // re-practice pass not yet at its last item. Case two starts a re-practice list for the
        // following exercise. Case three means the group is finished. Example: after the last
        // finding answer of a normal pass with one failure left, the group is completed, so case
        // two runs.
        Log.wtf("begin", "============================================");
        Log.wtf("A.shuffledCurrentTrackerIndexes", shuffledCurrentTrackerIndexes + "");
        Log.wtf("A.currentTrackerIndex", currentTrackerIndex + "");
        Log.wtf("A.currentExercise", currentExercise + "");
        Log.wtf("A.currentIsRePractice", currentIsRePractice + "");
        Log.wtf("shouldRePractice", getShouldRePractice() + "");

        // Xác định nextTrackerIndexes và nextExercise dựa vào trạng thái hiện tại
        if (shuffledCurrentTrackerIndexes.size() != 0
                && (currentIsRePractice || !getCurrentPracticeGroup_Completed())
                && (!currentIsRePractice || shuffledCurrentTrackerIndexes.indexOf(currentTrackerIndex) != shuffledCurrentTrackerIndexes.size() - 1)
        ) {
            // Nếu bộ từ hiện tại chưa hoàn thành hoặc đang ở giai đoạn ôn tập và chưa hoàn thành thì dùng chính nó
            nextExercise = getExerciseAfter(currentExercise);
            // When the answered item is not last, only the non-emptiness of this list matters;
            // when it is last, its first element is the first item of the next exercise.
            nextTrackerIndexes = shuffleTrackerIndexes(currentTrackerIndexes, nextExercise);
        } else if (getShouldRePractice())  {
            // Nếu bộ từ hiện tại đã hoàn thành và shouldRePractice thì dùng tập từ tương ứng đang ở trạng thái failed cho phần luyện tập tiếp theo
            switch (currentExercise) {
                // The switch mirrors getExerciseAfter, but the list is the group's re-practicable
                // items for that next exercise, which may be empty.
                case EXERCISE_TRANSLATING:
                    nextExercise = EXERCISE_LISTENING;
                    currentTrackerIndexes = getCurrentPracticeGroup_RePracticableTrackerIndexes(nextExercise);
                    nextTrackerIndexes = shuffleTrackerIndexes(currentTrackerIndexes, nextExercise);
                    break;
                case EXERCISE_FINDING:
                    nextExercise = EXERCISE_TRANSLATING;
                    currentTrackerIndexes = getCurrentPracticeGroup_RePracticableTrackerIndexes(nextExercise);
                    nextTrackerIndexes = shuffleTrackerIndexes(currentTrackerIndexes, nextExercise);
                    break;
                case EXERCISE_LISTENING:
                    nextExercise = EXERCISE_FINDING;
                    currentTrackerIndexes = getCurrentPracticeGroup_RePracticableTrackerIndexes(nextExercise);
                    nextTrackerIndexes = shuffleTrackerIndexes(currentTrackerIndexes, nextExercise);
                    break;
                default:
                    nextExercise = 0;
                    currentTrackerIndexes = null;
                    nextTrackerIndexes = null;
            }
            // Stored so that updatePracticeStatusAndRenderNextBoard hands this list, not the group
            // list, back with each re-practice answer.
            rePracticeTrackerIndexes = currentTrackerIndexes;
        } else {
            // Nếu bộ từ hiện tại đã hoàn thành và không ở trạng thái shouldRePractice thì kết thúc luyện tập hiện tại
            nextExercise = 0;
            // Null lists mark the group as finished for the branch below.
            currentTrackerIndexes = null;
            nextTrackerIndexes = null;
        }

        // currentTrackerIndexes now holds the unshuffled indexes the next exercise is built from
        Log.i("nextTrackerIndexes", currentTrackerIndexes + "");
        Log.i("end", "...");

        if (nextTrackerIndexes != null) {
            // An empty list can only come from case two, when no item is left to re-ask in the
            // next exercise. The recursive call then treats that exercise as done: its empty
            // shuffled list makes indexOf(-1) equal size - 1 (both -1), so it jumps to the first
            // item of the exercise after. Example: if only listening failures remain when finding
            // ends, the translating list is empty and the recursion opens the first listening
            // item.
            if (nextTrackerIndexes.size() > 0) {
                // Giai đoạn luyện tập / ôn tập còn tồn tại
                if (shuffledCurrentTrackerIndexes.indexOf(currentTrackerIndex) == shuffledCurrentTrackerIndexes.size() - 1) {
                    // Nếu đang ở phần tử cuối cùng của bộ từ hiện
                    // lấy ra phần tử đầu tiên của tập từ tiếp theo
                    switch (currentExercise) {
                        // Last item of this exercise: open the first item of the next list, in the
                        // next exercise of the cycle translating, listening, finding.
                        case EXERCISE_TRANSLATING:
                            return renderListeningExerciseBoard(nextTrackerIndexes.get(0));
                        case EXERCISE_FINDING:
                            return renderTranslatingExerciseBoard(nextTrackerIndexes.get(0));
                        case EXERCISE_LISTENING:
                            return renderFindingExerciseBoard(nextTrackerIndexes.get(0));
                        default:
                            return renderExceptionBoard();
                    }
                } else {
                    // Nếu đang chưa phải phần tử cuối cùng của bộ từ hiện tại, lấy ra phần tử tiếp theo trong bộ
                    int nextTrackerIndex = shuffledCurrentTrackerIndexes.get(shuffledCurrentTrackerIndexes.indexOf(currentTrackerIndex) + 1);
                    switch (currentExercise) {
                        case EXERCISE_TRANSLATING:
                            return renderTranslatingExerciseBoard(nextTrackerIndex);
                        case EXERCISE_FINDING:
                            return renderFindingExerciseBoard(nextTrackerIndex);
                        case EXERCISE_LISTENING:
                            return renderListeningExerciseBoard(nextTrackerIndex);
                        default:
                            return renderExceptionBoard();
                    }
                }
            } else {
                // Nếu không còn phần luyện tập / ôn tập hiện tại
                // Gọi đệ quy để xử lý khi thay đổi trạng thái shouldRePractice nhưng không có đủ từ cho phần luyện tập tiếp theo
                return renderNextBoard(currentTrackerIndexes, -1, nextExercise, getShouldRePractice());
            }
        } else {
            // if exercise completed
            new PracticeGroup_SavePracticeLogTask(currentPracticeGroupIndex).execute();
            // Every group except the last one leads to the next group's start board.
            if (getCurrentPracticeGroup_LastTrackerIndex() != trackers.size() - 1) {
                // Nếu không phải là phần luyện tập cuối cùng sẽ quay trở lại phần mở đầu
                unloadCurrentPracticeGroup_AudioStreams();
                // The finished group's sounds are unloaded before moving on; the new current group
                // was already prefetched.
                currentPracticeGroupIndex += 1;

                // Load the following audio streams
                if (currentPracticeGroupIndex < getPracticeGroupCount() - 1) {
                    // Prefetches the group after the new current one, which was itself loaded
                    // earlier by the onCreate chain or by the previous transition. With 3 groups,
                    // moving to group 1 loads group 2, and moving to group 2 loads nothing.
                    loadPracticeGroup_AudioStreams(currentPracticeGroupIndex + 1, false);
                }

                // Replaces the progress views with the new group's pair.
                progressBarContainer.removeAllViews();
                progressBarContainer.addView(progressBarMap.get(currentPracticeGroupIndex));
                progressBarContainer.addView(progressTextMap.get(currentPracticeGroupIndex));

                return renderPracticeGroupStartBoard();
            } else {
                // Last group: show the overall results.
                return renderResultBoard();
            }
        }
    }

    /**
     * Reads getShouldRePractice before recording the answer, because the answer can change it. At
     * the last answer of the first pass the group is not yet completed, so this stays false and
     * the group list is used; on the last failing item of a re-practice pass the answer may clear
     * it, yet that answer still belongs to the re-practice list.
     */
    private LinearLayout updatePracticeStatusAndRenderNextBoard(int trackerIndex, int exercise, Boolean is_correct) {
        boolean currentIsRePractice = getShouldRePractice();
        ArrayList<Integer> currentTrackerIndexes =
                currentIsRePractice ? rePracticeTrackerIndexes : getCurrentPracticeGroup_TrackerIndexes();
        updatePracticeStatus(trackerIndex, exercise, is_correct);
        return renderNextBoard(currentTrackerIndexes, trackerIndex, exercise, currentIsRePractice);
    }

    /**
     * Builds the final board from all items' latest statuses: a title, a detail text, an image and
     * the end button.
     */
    private LinearLayout renderResultBoard() {
        LinearLayout layout = Util.createBoardLayout(context);

        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleLayoutParams.setMargins(0, Util.dpToPx(context, 30), 0, Util.dpToPx(context, 15));

        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Util.dpToPx(context, 100)
        );
        imageLayoutParams.setMargins(0, 0, 0, Util.dpToPx(context, 40));

        LinearLayout.LayoutParams detailLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        detailLayoutParams.setMargins(0, 0, 0, Util.dpToPx(context, 40));

        TextView title = createResultTitleTextView();
        title.setLayoutParams(titleLayoutParams);
        layout.addView(title);

        TextView detail = createResultDetailTextView();
        detail.setLayoutParams(detailLayoutParams);
        layout.addView(detail);

        ImageView image = new ImageView(context);
        image.setLayoutParams(imageLayoutParams);
        layout.addView(image);

        // Counts over every item of the session, not only the last group.
        int passedTrackerCount = 0;
        int easyTrackerCount = 0;
        for (int trackerIndex = 0; trackerIndex < trackers.size(); trackerIndex++) {
            if (getTrackerIsPassed(trackerIndex)) {
                passedTrackerCount++;
            }
            if (getTrackerIsEasy(trackerIndex)) {
                easyTrackerCount++;
            }
        }

        // Tiers: all easy, all passed, some passed, none. Example with 8 items: 8 easy gives the
        // cup; 8 passed with 5 easy gives the crown; 3 passed gives the medal with 3 in the detail
        // text.
        if (easyTrackerCount == trackers.size()) {
            title.setTextColor(getResources().getColor(R.color.colorUltra));
            title.setText(getResources().getString(R.string.learning_result_title_perfect));
            detail.setText(String.format(getResources().getString(R.string.learning_result_detail_perfect), passedTrackerCount));
            image.setImageResource(R.drawable.ic_cup_color);
        } else if (passedTrackerCount == trackers.size()) {
            title.setTextColor(getResources().getColor(R.color.colorPositive));
            title.setText(getResources().getString(R.string.learning_result_title_good));
            detail.setText(String.format(getResources().getString(R.string.learning_result_detail_perfect), passedTrackerCount));
            image.setImageResource(R.drawable.ic_crown_color);
        } else if (passedTrackerCount > 0) {
            title.setTextColor(getResources().getColor(R.color.colorPositive));
            title.setText(getResources().getString(R.string.learning_result_title_good));
            detail.setText(String.format(getResources().getString(R.string.learning_result_detail_good), passedTrackerCount));
            image.setImageResource(R.drawable.ic_medal_color);
        } else {
            title.setTextColor(getResources().getColor(R.color.colorPrimary));
            title.setText(getResources().getString(R.string.learning_result_title_bad));
            detail.setText(getResources().getString(R.string.learning_result_detail_bad));
            image.setImageResource(R.drawable.ic_sad_color);
        }

        // The end button may still be disabled when this board appears; onPostExecute enables it
        // once every save task has finished.
        endButton.setLayoutParams(detailLayoutParams);
        layout.addView(endButton);

        hideKeyboard();
        return layout;
    }

    /**
     * Shown when the extras are rejected or when a board's exercise id is unknown.
     */
    private LinearLayout renderExceptionBoard() {
        LinearLayout layout = Util.createBoardLayout(context);
        TextView title = createTitleTextView();
        title.setText(getResources().getString(R.string.something_went_wrong));
        layout.addView(title);
        hideKeyboard();
        return layout;
    }

    /**
     * Lists each item of the current group with its word above its translation, then the group's
     * start button. Clicking start hides the group's progress views and opens the matching board.
     */
    private LinearLayout renderPracticeGroupStartBoard() {
        final LinearLayout boardLayout = Util.createBoardLayout(context);

        TextView title = createTitleTextView();
        title.setText(getResources().getString(R.string.practice_group_start_title));
        boardLayout.addView(title);

        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleLayoutParams.setMargins(0, 0, 0, Util.dpToPx(context, 20));
        title.setLayoutParams(titleLayoutParams);

        LinearLayout.LayoutParams trackerContainerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        int firstIndex = getCurrentPracticeGroup_FirstTrackerIndex();
        int lastIndex = getCurrentPracticeGroup_LastTrackerIndex();
        for (int trackerIndex = firstIndex; trackerIndex <= lastIndex; trackerIndex++) {
            SparseArray<String> tracker = trackers.get(trackerIndex);
            LinearLayout trackerContainerLayout = new LinearLayout(context);
            trackerContainerLayout.setLayoutParams(trackerContainerLayoutParams);
            trackerContainerLayout.setOrientation(LinearLayout.VERTICAL);
            trackerContainerLayout.setGravity(Gravity.CENTER);

            TextView questionTextView = new TextView(context);
            questionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            questionTextView.setTypeface(null, Typeface.BOLD);
            questionTextView.setText(tracker.get(TRACKER_WORD));
            questionTextView.setGravity(Gravity.CENTER);
            questionTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            TextView answerTextView = new TextView(context);
            answerTextView.setText(tracker.get(TRACKER_TRANSLATION));
            answerTextView.setGravity(Gravity.CENTER);
            answerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            answerTextView.setTextColor(Color.GRAY);
            LinearLayout.LayoutParams answerTextViewLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            answerTextViewLayoutParams.setMargins(0, Util.dpToPx(context, 4),0, 0);
            answerTextView.setLayoutParams(answerTextViewLayoutParams);

            trackerContainerLayout.addView(questionTextView);
            trackerContainerLayout.addView(answerTextView);
            boardLayout.addView(trackerContainerLayout);

            // Dividers go only between items, not after the last one.
            if (trackerIndex < lastIndex) {
                View divider = new View(context);
                LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Util.dpToPx(context, 1)
                );
                dividerLayoutParams.setMargins(0, Util.dpToPx(context, 12), 0, Util.dpToPx(context, 12));
                divider.setBackgroundColor(Color.parseColor("#EEEEEE"));
                divider.setLayoutParams(dividerLayoutParams);

                boardLayout.addView(divider);
            }
        }

        // The button is the one kept in practiceGroupStartButtonMap, so an enabled state set
        // earlier by the audio step carries over.
        final Button startButton = practiceGroupStartButtonMap.get(currentPracticeGroupIndex);
        LinearLayout.LayoutParams startButtonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        startButtonLayoutParams.setMargins(0, Util.dpToPx(context, 30), 0, Util.dpToPx(context, 10));
        startButton.setLayoutParams(startButtonLayoutParams);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideProgressViews(currentPracticeGroupIndex);
                changeBoard(boardLayout, renderMatchingExerciseBoard());
            }
        });
        // A view can have only one parent, and addView throws if it already has one, so the button
        // is detached first.
        ViewParent viewParent = startButton.getParent();
        if (viewParent != null) {
            ((ViewGroup)viewParent).removeView(startButton);
        }
        boardLayout.addView(startButton);

        // Only for groups whose download started online: after ONLINE_START_ENABLED_TIMEOUT, if
        // the start button is still disabled, an extra button lets the user start without sound.
        if (practiceGroupOnlineMap.get(currentPracticeGroupIndex)) {
            LinearLayout.LayoutParams offlineStartButtonLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            offlineStartButtonLayoutParams.setMargins(0, Util.dpToPx(context, 20), 0, Util.dpToPx(context, 10));
            final Button offlineStartButton = new Button(context, null, android.R.attr.buttonBarButtonStyle);
            offlineStartButton.setText(getResources().getString(R.string.action_start_offline));
            offlineStartButton.setLayoutParams(offlineStartButtonLayoutParams);
            offlineStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marking the group offline makes getStreamId return 0, so no sound plays and
                    // listening boards are skipped as passed.
                    practiceGroupOnlineMap.put(currentPracticeGroupIndex, false);
                    hideProgressViews(currentPracticeGroupIndex);
                    changeBoard(boardLayout, renderMatchingExerciseBoard());
                }
            });
            // The check runs once, ten seconds after the board is built; if the audio became ready
            // before then, no offline button appears.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!startButton.isEnabled()) {
                        boardLayout.addView(offlineStartButton);
                    }
                }
            }, ONLINE_START_ENABLED_TIMEOUT);
        }

        hideKeyboard();
        return boardLayout;
    }

    /**
     * Matching board: each item of the group adds a word box and a translation box, shuffled
     * together. The user checks two boxes at a time, and a pair that belongs to one item is
     * locked; when the last pair is matched, the translating pass begins.
     */
    private LinearLayout renderMatchingExerciseBoard() {
        final LinearLayout boardLayout = Util.createBoardLayout(context);
        final ArrayList<Integer> currentTrackerIndexes = getCurrentPracticeGroup_TrackerIndexes();
        final int firstIndex = getCurrentPracticeGroup_FirstTrackerIndex();
        final int lastIndex = getCurrentPracticeGroup_LastTrackerIndex();
        final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

        TextView hint = createHintTextView();
        hint.setText(getResources().getString(R.string.choose_the_words_and_translations_in_pairs));
        boardLayout.addView(hint);

        for (int i = firstIndex; i <= lastIndex; i++) {
            CheckBox checkBox;

            checkBox = new CheckBox(context);
            checkBox.setText(trackers.get(i).get(TRACKER_WORD));
            checkBoxes.add(checkBox);

            checkBox = new CheckBox(context);
            checkBox.setText(trackers.get(i).get(TRACKER_TRANSLATION));
            checkBoxes.add(checkBox);
        }

        // Shuffled afresh each time; unlike the question passes, this order is not cached.
        Collections.shuffle(checkBoxes);

        LinearLayout.LayoutParams flowLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        flowLayoutParams.setMargins(
                Util.dpToPx(context, 10),
                Util.dpToPx(context, 10),
                Util.dpToPx(context, 10),
                Util.dpToPx(context, 10)
        );

        FlowLayout flowLayout = new FlowLayout(context);
        flowLayout.setLayoutParams(flowLayoutParams);
        flowLayout.setGravity(Gravity.CENTER);
        flowLayout.setChildSpacing(Util.dpToPx(context, 10));
        flowLayout.setRowSpacing(Util.dpToPx(context, 10));
        boardLayout.addView(flowLayout);

        for (CheckBox checkBox : checkBoxes) {
            flowLayout.addView(checkBox);
        }

        // Runs on every check change, including changes made inside it through setChecked, and
        // rescans all boxes each time.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Starts at the box count and loses one per disabled box, so it holds the number
                // of boxes still open before this match is applied.
                int groupPairsRemainCount = checkBoxes.size();
                CheckBox firstCheckBox = null;
                CheckBox secondCheckBox = null;

                for (CheckBox checkBox : checkBoxes) {
                    if (checkBox.isEnabled()) {
                        if (checkBox.isChecked()) {
                            checkBox.setTextColor(blackColor);

                            // Only the first two checked open boxes are kept; any further checked
                            // box is unchecked, so at most two are compared.
                            if (firstCheckBox == null) {
                                firstCheckBox = checkBox;
                            } else if (secondCheckBox == null) {
                                secondCheckBox = checkBox;
                            } else {
                                checkBox.setChecked(false);
                            }
                        } else {
                            checkBox.setTextColor(defaultColor);
                        }
                    } else {
                        groupPairsRemainCount = groupPairsRemainCount - 1;
                    }
                }

                if (firstCheckBox != null && secondCheckBox != null) {
                    int matched = -1;

                    // A pair matches when its texts equal one item's word and translation in
                    // either order; the first such item in index order wins.
                    for (int i = firstIndex; i <= lastIndex; i++) {
                        String word = trackers.get(i).get(TRACKER_WORD);
                        String translation = trackers.get(i).get(TRACKER_TRANSLATION);

                        String firstSelected = firstCheckBox.getText().toString();
                        String secondSelected = secondCheckBox.getText().toString();

                        if (
                                ((firstSelected.equals(word) && secondSelected.equals(translation))
                                        || (firstSelected.equals(translation) && secondSelected.equals(word)))
                        ) {
                            matched = i;
                            break;
                        }
                    }

                    // Disabled boxes drop out of later scans and counts. They stay activated and
                    // black for 500 ms, then turn grey.
                    if (matched > -1) {
                        firstCheckBox.setEnabled(false);
                        secondCheckBox.setEnabled(false);

                        firstCheckBox.setActivated(true);
                        secondCheckBox.setActivated(true);

                        firstCheckBox.setTextColor(blackColor);
                        secondCheckBox.setTextColor(blackColor);

                        final CheckBox fc = firstCheckBox;
                        final CheckBox sc = secondCheckBox;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fc.setActivated(false);
                                sc.setActivated(false);
                                fc.setTextColor(disabledColor);
                                sc.setTextColor(disabledColor);
                            }
                        }, 500);

                        // Plays the matched item's pronunciation when one is loaded; getStreamId
                        // returns 0 offline or after a failed download.
                        int streamId = getStreamId(matched);
                        if (streamId > 0) {
                            soundPool.play(streamId, 1, 1, 1, 0, 1);
                        }

                        // Two open boxes before this match means it was the last pair. Example: 4
                        // items give 8 boxes; after 3 matches, 6 are disabled, so this count is 8
                        // - 6 = 2.
                        if (groupPairsRemainCount == 2) {
                            // change to next board
                            boardChangingHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Passes -1 and TRANSLATING so renderNextBoard opens the first
                                    // item of the cached translating order for the whole group.
                                    LinearLayout newBoard = renderNextBoard(currentTrackerIndexes, -1, EXERCISE_TRANSLATING, false);
                                    changeBoard(boardLayout, newBoard);
                                }
                            }, BOARD_CHANGING_DELAY);
                        }
                    } else {
                        // Mismatch: both boxes are unchecked and shown black with the activated
                        // state cleared; after 500 ms the activated state and the default colour
                        // return.
                        firstCheckBox.setChecked(false);
                        secondCheckBox.setChecked(false);

                        firstCheckBox.setActivated(false);
                        secondCheckBox.setActivated(false);

                        firstCheckBox.setTextColor(blackColor);
                        secondCheckBox.setTextColor(blackColor);

                        final CheckBox fc = firstCheckBox;
                        final CheckBox sc = secondCheckBox;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fc.setActivated(true);
                                sc.setActivated(true);
                                fc.setTextColor(defaultColor);
                                sc.setTextColor(defaultColor);
                            }
                        }, 500);
                    }
                }
            }
        };

        // Every box starts activated with the default colour, and its check mark is replaced by a
        // transparent drawable, so only the background drawable remains visible.
        for (CheckBox checkBox : checkBoxes) {
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            checkBox.setTextColor(defaultColor);
            checkBox.setTypeface(checkBox.getTypeface(), Typeface.BOLD);
            checkBox.setActivated(true);
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
            checkBox.setBackgroundResource(R.drawable.selector_check_box_small);
            checkBox.setButtonDrawable(android.R.color.transparent);
            checkBox.setPadding(
                    Util.dpToPx(context, 14),
                    Util.dpToPx(context, 14),
                    Util.dpToPx(context, 14),
                    Util.dpToPx(context, 14)
            );
        }

        return boardLayout;
    }

    /**
     * Translating question: shows the item's word and four translations. Answering locks the
     * group, marks the choice and the correct option, plays the sound if there is one, and after a
     * delay records the answer and swaps to the board renderNextBoard picks.
     */
    private LinearLayout renderTranslatingExerciseBoard(final int trackerIndex) {
        final SparseArray<String> tracker = trackers.get(trackerIndex);
        // Read once when the board is built, from the current group's online flag and the loaded
        // sound ids.
        final int streamId = getStreamId(trackerIndex);
        final LinearLayout boardLayout = Util.createBoardLayout(context);

        TextView hint = createHintTextView();
        hint.setText(getResources().getString(R.string.choose_the_correct_translation));
        boardLayout.addView(hint);

        TextView question = createQuestionTextView();
        question.setText(tracker.get(TRACKER_WORD));
        boardLayout.addView(question);

        RadioGroup group = new RadioGroup(context);
        group.setOrientation(LinearLayout.VERTICAL);
        boardLayout.addView(group);

        // Wrong options come from every other item in the session plus all supporters, not only
        // from the current group.
        ArrayList<String> answers = new ArrayList<>();
        for (int i = 0; i < trackers.size(); i++) {
            if (i == trackerIndex) {
                continue;
            }
            answers.add(trackers.get(i).get(TRACKER_TRANSLATION));
        }
        for (int i = 0; i < supporters.size(); i++) {
            answers.add(supporters.get(i).get(TRACKER_TRANSLATION));
        }
        Collections.shuffle(answers);
        // parseExtras guarantees at least three candidates, so subList(0, 3) stays in range.
        ArrayList<String> options = new ArrayList<>(answers.subList(0, ANSWER_OPTION_COUNT - 1));
        options.add(tracker.get(TRACKER_TRANSLATION));
        Collections.shuffle(options);

        RadioButton radioButton;
        for (String option : options) {
            radioButton = new RadioButton(context);
            radioButton.setText(option);
            group.addView(radioButton);
        }
        Styles.styleRadioGroup(context, group);

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The checked id is resolved through the activity's view tree, which contains the
                // board once it is shown.
                RadioButton radioButton = findViewById(i);
                final boolean is_correct = radioButton.getText().toString().equals(tracker.get(TRACKER_TRANSLATION));

                // All options are disabled so the answer cannot change. The chosen one is
                // activated only if correct and struck through if wrong; the correct one is
                // activated; the rest turn grey.
                for (int j = 0; j < radioGroup.getChildCount(); j++) {
                    radioButton = (RadioButton) radioGroup.getChildAt(j);
                    radioButton.setEnabled(false);

                    if (radioButton.getId() == i) {
                        radioButton.setActivated(is_correct);
                        radioButton.setTextColor(blackColor);

                        if (!is_correct) {
                            radioButton.setPaintFlags(radioButton.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                    } else if (radioButton.getText().toString().equals(tracker.get(TRACKER_TRANSLATION))) {
                        radioButton.setActivated(true);
                        radioButton.setTextColor(blackColor);
                    } else {
                        radioButton.setTextColor(disabledColor);
                    }
                }

                // A sound id of 0 means no sound for this item.
                if (streamId > 0) {
                    soundPool.play(streamId, 1, 1, 1, 0, 1);
                }

                // The answer is recorded only when the delay ends; a wrong answer waits 2500 ms
                // instead of 1000.
                boardChangingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeBoard(boardLayout, updatePracticeStatusAndRenderNextBoard(trackerIndex, EXERCISE_TRANSLATING, is_correct));
                    }
                }, is_correct ? BOARD_CHANGING_DELAY : BOARD_CHANGING_DELAY_SLOW);
            }
        });

        hideKeyboard();
        return boardLayout;
    }

    /**
     * Finding question: the reverse of translating, showing the translation and offering four
     * words; the flow after an answer is the same.
     */
    private LinearLayout renderFindingExerciseBoard(final int trackerIndex) {
        final SparseArray<String> tracker = trackers.get(trackerIndex);
        final int streamId = getStreamId(trackerIndex);
        final LinearLayout boardLayout = Util.createBoardLayout(context);

        TextView hint = createHintTextView();
        hint.setText(getResources().getString(R.string.choose_the_correct_word));
        boardLayout.addView(hint);

        TextView question = createQuestionTextView();
        question.setText(tracker.get(TRACKER_TRANSLATION));
        boardLayout.addView(question);

        RadioGroup group = new RadioGroup(context);
        group.setOrientation(LinearLayout.VERTICAL);
        boardLayout.addView(group);

        // Wrong words come from all other items and all supporters.
        ArrayList<String> answers = new ArrayList<>();
        for (int i = 0; i < trackers.size(); i++) {
            if (i == trackerIndex) {
                continue;
            }
            answers.add(trackers.get(i).get(TRACKER_WORD));
        }
        for (int i = 0; i < supporters.size(); i++) {
            answers.add(supporters.get(i).get(TRACKER_WORD));
        }
        Collections.shuffle(answers);
        ArrayList<String> options = new ArrayList<>(answers.subList(0, ANSWER_OPTION_COUNT - 1));
        options.add(tracker.get(TRACKER_WORD));
        Collections.shuffle(options);

        RadioButton radioButton;
        for (String option : options) {
            radioButton = new RadioButton(context);
            radioButton.setText(option);
            group.addView(radioButton);
        }
        Styles.styleRadioGroup(context, group);

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton radioButton = findViewById(i);
                final boolean is_correct = radioButton.getText().toString().equals(tracker.get(TRACKER_WORD));

                for (int j = 0; j < radioGroup.getChildCount(); j++) {
                    radioButton = (RadioButton) radioGroup.getChildAt(j);
                    radioButton.setEnabled(false);

                    if (radioButton.getId() == i) {
                        radioButton.setActivated(is_correct);
                        radioButton.setTextColor(blackColor);

                        if (!is_correct) {
                            radioButton.setPaintFlags(radioButton.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                    } else if (radioButton.getText().toString().equals(tracker.get(TRACKER_WORD))) {
                        radioButton.setActivated(true);
                        radioButton.setTextColor(blackColor);
                    } else {
                        radioButton.setTextColor(disabledColor);
                    }
                }

                if (streamId > 0) {
                    soundPool.play(streamId, 1, 1, 1, 0, 1);
                }

                boardChangingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeBoard(boardLayout, updatePracticeStatusAndRenderNextBoard(trackerIndex, EXERCISE_FINDING, is_correct));
                    }
                }, is_correct ? BOARD_CHANGING_DELAY : BOARD_CHANGING_DELAY_SLOW);
            }
        });

        hideKeyboard();
        return boardLayout;
    }

    /**
     * Listening question: the word is played through a speech button and four translations are
     * offered. Without a loaded sound the board is not built at all.
     */
    private LinearLayout renderListeningExerciseBoard(final int trackerIndex) {
        final SparseArray<String> tracker = trackers.get(trackerIndex);
        final int streamId = getStreamId(trackerIndex);

        // No sound: the listening exercise is recorded as passed, adding one attempt, and the
        // board that follows is returned instead, so a group without audio finishes without
        // listening boards.
        if (streamId == 0) {
            return updatePracticeStatusAndRenderNextBoard(trackerIndex, EXERCISE_LISTENING, true);
        }

        final LinearLayout boardLayout = Util.createBoardLayout(context);

        TextView hint = createHintTextView();
        hint.setText(getResources().getString(R.string.choose_the_correct_translation));
        boardLayout.addView(hint);

        // The speech button plays the item's sound on each click.
        final ImageButton speechButton = Util.createQuestionSpeechButton(context);
        boardLayout.addView(speechButton);
        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundPool.play(streamId, 1, 1, 1, 0, 1);
            }
        });
        // Plays the sound once when the board opens, and again after an answer.
        speechButton.callOnClick();

        RadioGroup group = new RadioGroup(context);
        group.setOrientation(LinearLayout.VERTICAL);
        boardLayout.addView(group);

        // The options are translations, as on the translating board.
        ArrayList<String> answers = new ArrayList<>();
        for (int i = 0; i < trackers.size(); i++) {
            if (i == trackerIndex) {
                continue;
            }
            answers.add(trackers.get(i).get(TRACKER_TRANSLATION));
        }
        for (int i = 0; i < supporters.size(); i++) {
            answers.add(supporters.get(i).get(TRACKER_TRANSLATION));
        }
        Collections.shuffle(answers);
        ArrayList<String> options = new ArrayList<>(answers.subList(0, ANSWER_OPTION_COUNT - 1));
        options.add(tracker.get(TRACKER_TRANSLATION));
        Collections.shuffle(options);

        RadioButton radioButton;
        for (String option : options) {
            radioButton = new RadioButton(context);
            radioButton.setText(option);
            group.addView(radioButton);
        }
        Styles.styleRadioGroup(context, group);

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton radioButton = findViewById(i);
                final boolean is_correct = radioButton.getText().toString().equals(tracker.get(TRACKER_TRANSLATION));

                for (int j = 0; j < radioGroup.getChildCount(); j++) {
                    radioButton = (RadioButton) radioGroup.getChildAt(j);
                    radioButton.setEnabled(false);

                    if (radioButton.getId() == i) {
                        radioButton.setActivated(is_correct);
                        radioButton.setTextColor(blackColor);

                        if (!is_correct) {
                            radioButton.setPaintFlags(radioButton.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                    } else if (radioButton.getText().toString().equals(tracker.get(TRACKER_TRANSLATION))) {
                        radioButton.setActivated(true);
                        radioButton.setTextColor(blackColor);
                    } else {
                        radioButton.setTextColor(disabledColor);
                    }
                }

                speechButton.callOnClick();

                boardChangingHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeBoard(boardLayout, updatePracticeStatusAndRenderNextBoard(trackerIndex, EXERCISE_LISTENING, is_correct));
                    }
                }, is_correct ? BOARD_CHANGING_DELAY : BOARD_CHANGING_DELAY_SLOW);
            }
        });

        hideKeyboard();
        return boardLayout;
    }

    /**
     * Question text with a 20 dp bottom margin; its styling comes from Styles.
     */
    private TextView createQuestionTextView() {
        TextView question = new TextView(context);
        Styles.styleQuestion(context, question);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, 0,0, Util.dpToPx(context, 20));
        question.setLayoutParams(layoutParams);

        return question;
    }

    private TextView createTitleTextView() {
        TextView textView = new TextView(context);
        Styles.styleIntroTitle(textView);
        return textView;
    }

    private TextView createResultTitleTextView() {
        TextView textView = new TextView(context);
        Styles.styleResultTitle(textView);
        return textView;
    }

    private TextView createResultDetailTextView() {
        TextView textView = new TextView(context);
        Styles.styleResultDetail(textView);
        return textView;
    }

    /**
     * Hint text above each exercise, with a 30 dp bottom margin.
     */
    private TextView createHintTextView() {
        TextView textView = new TextView(context);
        Styles.styleHintTitle(textView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, 0,0, Util.dpToPx(context, 30));
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * Hides the group's bar and text; called when a group starts, when all its downloads
     * succeeded, or when it is offline.
     */
    private void hideProgressViews(int practiceGroupIndex) {
        progressBarMap.get(practiceGroupIndex).setVisibility(View.GONE);
        progressTextMap.get(practiceGroupIndex).setVisibility(View.GONE);
    }

    /**
     * Hides the soft keyboard using the focused view's window token, or a new unattached view's
     * token when nothing has focus; returns early if the input service is unavailable.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager == null) {
            return;
        }
        View focused = getCurrentFocus();
        if (focused == null) {
            focused = new View(context);
        }
        inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    /**
     * Enables the group's start button; with has_error it also shows a sound-error icon at its
     * start, marking groups where at least one sound is missing. An unknown group index is
     * ignored.
     */
    private void enablePracticeGroupStartButton(int practiceGroupIndex, boolean has_error) {
        Button startButton = practiceGroupStartButtonMap.get(practiceGroupIndex);
        if (startButton != null) {
            startButton.setEnabled(true);

            if (has_error) {
                startButton.setCompoundDrawablePadding(Util.dpToPx(context, 5));
                startButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_error, 0, 0, 0);
            }
        }
    }

    /**
     * Creates the pool with one stream per item: through SoundPool.Builder with media attributes
     * from Lollipop on, and through the older constructor before.
     */
    @SuppressWarnings("deprecation")
    private void initSoundPool() {
        Log.wtf("sound_pool", "init...");
        int maxStreams = trackers.size();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(maxStreams)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }

        // Every finished load rechecks all groups, so a group's start button is enabled by a load
        // completion that follows its download.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int i, int i1) {
                Log.wtf("sound_pool", "onloaded");
                checkIfSoundsReady();
            }
        });
    }

    /**
     * Enables a group's start button once every item of the group has an entry in streamIdMap,
     * that is, once its download ended and its loads were requested; has_error is set when any
     * entry is 0. Groups already enabled are simply enabled again.
     */
    void checkIfSoundsReady() {
        for (int practiceGroupIndex = 0; practiceGroupIndex < getPracticeGroupCount(); practiceGroupIndex++) {
            boolean has_error = false;
            boolean all_practice_group_audio_streams_ready = true;
            int firstIndex = getPracticeGroup_FirstTrackerIndex(practiceGroupIndex);
            int lastIndex = getPracticeGroup_LastTrackerIndex(practiceGroupIndex);

            for (int i = firstIndex; i <= lastIndex; i++) {
                if (streamIdMap.indexOfKey(i) == -1) {
                    all_practice_group_audio_streams_ready = false;
                    break;
                }

                int streamId = streamIdMap.get(i);
                if (streamId == 0) {
                    has_error = true;
                }
            }

            if (all_practice_group_audio_streams_ready) {
                enablePracticeGroupStartButton(practiceGroupIndex, has_error);

                ProgressBar progress = progressBarMap.get(practiceGroupIndex);
                TextView progressText = progressTextMap.get(practiceGroupIndex);

                // A bar that did not reach its max is hidden and its text switches to the fetched
                // percent. Example: a download ending at 750 shows 75.
                if (progress.getProgress() < progress.getMax()) {
                    progress.setVisibility(View.GONE);
                    progressText.setText(String.format(Locale.getDefault(), getResources().getString(R.string.fetched_data_percent), progress.getProgress() / 10));
                }
            }
        }
    }

    /**
     * Cycle translating, listening, finding, then translating again; an unknown id maps to
     * translating.
     */
    private int getExerciseAfter(int exercise) {
        switch (exercise) {
            case EXERCISE_TRANSLATING:
                return EXERCISE_LISTENING;
            case EXERCISE_LISTENING:
                return EXERCISE_FINDING;
            case EXERCISE_FINDING:
            default:
                return EXERCISE_TRANSLATING;
        }
    }

    /**
     * Fetches the group's pronunciations and loads them into the pool, chaining to the next group
     * when loadNextOnFinish is set. Without network, the group is made ready without sound at
     * once.
     */
    private void loadPracticeGroup_AudioStreams(final int practiceGroupIndex, final boolean loadNextOnFinish) {
        final int firstIndex = getPracticeGroup_FirstTrackerIndex(practiceGroupIndex);
        final int lastIndex = getPracticeGroup_LastTrackerIndex(practiceGroupIndex);

        Log.wtf("sound_pool", "load audio streams");
        if (Util.getIsNetworkAvailable(context)) {
            // Marked online before the download, so getStreamId uses the loaded ids once they are
            // ready.
            practiceGroupOnlineMap.put(practiceGroupIndex, true);

            final ArrayList<Integer> trackerIndexes = new ArrayList<>();
            final ArrayList<String> pronUris = new ArrayList<>();

            for (int trackerIndex = firstIndex; trackerIndex <= lastIndex; trackerIndex++) {
                SparseArray<String> tracker = trackers.get(trackerIndex);
                // One URI per item, built by Util from the word and pronunciation fields;
                // trackerIndexes keeps the same positions.
                String wordPronUri = Util.getWordPronUri(context, tracker.get(TRACKER_WORD), tracker.get(TRACKER_PRONUNCIATION));

                trackerIndexes.add(trackerIndex);
                pronUris.add(wordPronUri);
            }

            if (pronUris.size() > 0) {
                Log.wtf("sound_pool_pron uris", pronUris.toString());
                DownloadFilesTask task = new DownloadFilesTask(context, pronUris, new DownloadFilesTask.Callback() {
                    @Override
                    public void onDone(ArrayList<String> pronPaths) {
                        Log.wtf("sound_pool filePaths", pronPaths.toString());
                        // A null pool means onDestroy already ran; the remaining tasks are
                        // cancelled and nothing is loaded.
                        if (soundPool == null) {
                            releaseDownloadFilesTasks();
                            return;
                        }

                        // If every path failed, no load is started, so no load-complete callback
                        // will call checkIfSoundsReady, and it is called here instead. If every
                        // path succeeded, the progress views are hidden.
                        boolean allDownloadsFailed = true;
                        boolean allDownloadsSucceeded = true;
                        for (int i = 0; i < pronPaths.size(); i++) {
                            String filePath = pronPaths.get(i);
                            if (filePath != null) {
                                int streamId = soundPool.load(filePath, 1);
                                // The i-th path belongs to trackerIndexes.get(i), so this relies
                                // on onDone returning paths in the order of pronUris, with null
                                // for a failed file.
                                streamIdMap.put(trackerIndexes.get(i), streamId);
                                allDownloadsFailed = false;
                            } else {
                                streamIdMap.put(trackerIndexes.get(i), 0);
                                allDownloadsSucceeded = false;
                            }
                        }

                        // Only the first call chains, so prefetching stops one group ahead: group
                        // 0 pulls in group 1, and later groups are loaded by renderNextBoard.
                        if (loadNextOnFinish && practiceGroupIndex < getPracticeGroupCount() - 1) {
                            loadPracticeGroup_AudioStreams(practiceGroupIndex + 1, false);
                        }

                        if (allDownloadsFailed) {
                            checkIfSoundsReady();
                        }

                        if (allDownloadsSucceeded) {
                            hideProgressViews(practiceGroupIndex);
                        }
                    }

                    // Updates the bar and the text; the value is in tenths of a percent, so 537
                    // shows 53.
                    @Override
                    public void onProgress(int percent) {
                        Log.wtf("stream_id progress", percent + "");
                        progressBarMap.get(practiceGroupIndex).setProgress(percent);
                        progressTextMap.get(practiceGroupIndex).setText(String.format(Locale.getDefault(), getResources().getString(R.string.fetching_data_percent), percent / 10));
                    }
                });
                downloadFilesTasks.add(task);
                task.execute();
            } else {
                // No URIs: the group is enabled with the error icon and the chain continues.
                enablePracticeGroupStartButton(practiceGroupIndex, true);

                if (loadNextOnFinish && practiceGroupIndex < getPracticeGroupCount() - 1) {
                    loadPracticeGroup_AudioStreams(practiceGroupIndex + 1, false);
                }
            }
        } else {
            // No network: the group stays offline, its progress views are hidden, and its button
            // is enabled with the error icon at once.
            hideProgressViews(practiceGroupIndex);
            enablePracticeGroupStartButton(practiceGroupIndex, true);

            if (loadNextOnFinish && practiceGroupIndex < getPracticeGroupCount() - 1) {
                loadPracticeGroup_AudioStreams(practiceGroupIndex + 1, false);
            }
        }
    }

    /**
     * Returns the item's sound id only while the current group is online; otherwise, or when there
     * is no entry, 0. The flag read is the current group's, so it fits items of the current group.
     */
    private int getStreamId(int trackerIndex) {
        boolean isOnline = practiceGroupOnlineMap.get(currentPracticeGroupIndex);
        int streamId = isOnline ? streamIdMap.get(trackerIndex, 0) : 0;

        Log.wtf("stream_id tracker", trackerIndex + "");
        Log.wtf("stream_id online", practiceGroupOnlineMap.toString());
        Log.wtf("stream_id", streamId + "");
        Log.wtf("stream_ids", streamIdMap.toString());

        return streamId;
    }

    /**
     * Creates the medium-rectangle banner and its listener; the view is added to bottomAdContainer
     * only after an ad has loaded.
     */
    private void initBannerAd() {
        mBannerAd = new AdView(context);
        mBannerAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mBannerAd.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
        mBannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.wtf("ads_event_banner", "loaded");
                bottomAdContainer.addView(mBannerAd);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.wtf("practice_banner_load_failed", String.valueOf(errorCode));
                // Every failure retries after one second, with no limit, until an ad loads.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadBannerAd();
                    }
                }, 1000);
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });
    }

    /**
     * Requests an ad if the banner exists; after onDestroy sets it to null, a pending retry does
     * nothing.
     */
    private void loadBannerAd() {
        if (mBannerAd != null) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Start loading the ad in the background.
            mBannerAd.loadAd(adRequest);
        }
    }

    /**
     * Saves a finished group's results off the main thread: one UPDATE of my_word per item, plus a
     * JSON change set handed to Shared.addSyncChanges. It runs once per group, and onPostExecute
     * counts the completions.
     */
    class PracticeGroup_SavePracticeLogTask extends AsyncTask<Void, Void, Void> {
        int practiceGroupIndex;

        private PracticeGroup_SavePracticeLogTask(int practiceGroupIndex) {
            this.practiceGroupIndex = practiceGroupIndex;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // One timestamp for the whole group, formatted with Locale.US so its digits do not
            // depend on the device locale.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            JSONObject newNoSQLData = new JSONObject();
            Cursor cursor;

            int firstIndex = getPracticeGroup_FirstTrackerIndex(practiceGroupIndex);
            int lastIndex = getPracticeGroup_LastTrackerIndex(practiceGroupIndex);

            // Items with an error in any exercise are neither updated nor added to the sync data.
            for (int trackerIndex = firstIndex; trackerIndex <= lastIndex; trackerIndex++) {
                if (getTrackerIsError(trackerIndex)) {
                    continue;
                }

                String word = trackers.get(trackerIndex).get(TRACKER_WORD);
                String phonetic = trackers.get(trackerIndex).get(TRACKER_PHONETIC);
                String translation = trackers.get(trackerIndex).get(TRACKER_TRANSLATION);
                String languageCode = shared.getNativeLanguageCode();
                JSONObject newData = new JSONObject();

                String strSQL;
                int score;
                // Failed items: practiced_count rises and the score and time history shift by one,
                // with no pass count. SQL assigns every SET from the row's old values, so the
                // shift works in any order. Example: scores last 2, second 3, third 1 become third
                // 3, second 2, last 1.
                if (getTrackerIsFailed(trackerIndex)) {
                    strSQL = String.format(
                            Locale.getDefault(),
                            "UPDATE %s" +
                                    " SET %s = IFNULL(%s, @firstPracticedTime)," +
                                    " %s = %s + 1," +
                                    " %s = %s," +
                                    " %s = %s," +
                                    " %s = @score," +
                                    " %s = %s," +
                                    " %s = %s," +
                                    " %s = @time" +
                                    " WHERE %s = @word AND %s = @translation AND %s = @languageCode",
                            "my_word",
                            "first_practiced_time", "first_practiced_time",
                            "practiced_count", "practiced_count",
                            "last_third_practiced_score", "last_second_practiced_score",
                            "last_second_practiced_score", "last_practiced_score",
                            "last_practiced_score",
                            "last_third_practiced_time", "last_second_practiced_time",
                            "last_second_practiced_time", "last_practiced_time",
                            "last_practiced_time",
                            "word", "translation", "language_code"
                    );
                    // Score 1 for a failed item; passed items score 2 and easy ones 3, counted
                    // from STATUS_PASSED.
                    score = 1;
                    try {
                        newData.put("first_practiced_time", now);
                        newData.put("practiced_count", 1);
                        newData.put("last_practiced_score", score);
                        newData.put("last_practiced_time", now);
                    } catch (JSONException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else if (getTrackerIsEasy(trackerIndex)) {
                    // Easy items: as for passed ones, plus practiced_easy_count.
                    strSQL = String.format(
                            Locale.getDefault(),
                            "UPDATE %s" +
                                    " SET %s = IFNULL(%s, @firstPracticedTime)," +
                                    " %s = %s + 1," +
                                    " %s = %s + 1," +
                                    " %s = %s + 1," +
                                    " %s = %s," +
                                    " %s = %s," +
                                    " %s = @score," +
                                    " %s = %s," +
                                    " %s = %s," +
                                    " %s = @time" +
                                    " WHERE %s = @word AND %s = @translation AND %s = @languageCode",
                            "my_word",
                            "first_practiced_time", "first_practiced_time",
                            "practiced_count", "practiced_count",
                            "practiced_pass_count", "practiced_pass_count",
                            "practiced_easy_count", "practiced_easy_count",
                            "last_third_practiced_score", "last_second_practiced_score",
                            "last_second_practiced_score", "last_practiced_score",
                            "last_practiced_score",
                            "last_third_practiced_time", "last_second_practiced_time",
                            "last_second_practiced_time", "last_practiced_time",
                            "last_practiced_time",
                            "word", "translation", "language_code"
                    );
                    score = STATUS_PASSED + 2;
                    try {
                        newData.put("first_practiced_time", now);
                        newData.put("practiced_count", 1);
                        newData.put("practiced_pass_count", 1);
                        newData.put("practiced_easy_count", 1);
                        newData.put("last_practiced_score", score);
                        newData.put("last_practiced_time", now);
                    } catch (JSONException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Passed but not easy: practiced_count and practiced_pass_count rise.
                    strSQL = String.format(
                            Locale.getDefault(),
                            "UPDATE %s" +
                                    " SET %s = IFNULL(%s, @firstPracticedTime)," +
                                    " %s = %s + 1," +
                                    " %s = %s + 1," +
                                    " %s = %s," +
                                    " %s = %s," +
                                    " %s = @score," +
                                    " %s = %s," +
                                    " %s = %s," +
                                    " %s = @time" +
                                    " WHERE %s = @word AND %s = @translation AND %s = @languageCode",
                            "my_word",
                            "first_practiced_time", "first_practiced_time",
                            "practiced_count", "practiced_count",
                            "practiced_pass_count", "practiced_pass_count",
                            "last_third_practiced_score", "last_second_practiced_score",
                            "last_second_practiced_score", "last_practiced_score",
                            "last_practiced_score",
                            "last_third_practiced_time", "last_second_practiced_time",
                            "last_second_practiced_time", "last_practiced_time",
                            "last_practiced_time",
                            "word", "translation", "language_code"
                    );
                    score = STATUS_PASSED + 1;
                    try {
                        newData.put("first_practiced_time", now);
                        newData.put("practiced_count", 1);
                        newData.put("practiced_pass_count", 1);
                        newData.put("last_practiced_score", score);
                        newData.put("last_practiced_time", now);
                    } catch (JSONException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                // SQLite numbers named parameters in order of first appearance, here
                // @firstPracticedTime, @score, @time, @word, @translation, @languageCode, which is
                // the order of this array; reordering the clauses would change the binding.
                cursor = openWdb.rawQuery(strSQL, new String[] { now, Integer.toString(score), now,
                        word, translation, languageCode});
                // The item's change set enters the sync data only after its UPDATE has run, keyed
                // by Shared.getMyWordUniqueId of word, phonetic, translation and language.
                if (cursor != null) {
                    // rawQuery does not run the statement until the cursor is read, so moveToFirst
                    // is what executes the UPDATE.
                    cursor.moveToFirst();
                    cursor.close();

                    try {
                        //noinspection deprecation
                        newNoSQLData.put(Shared.getMyWordUniqueId(word, phonetic, translation, languageCode), newData);
                    } catch (JSONException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }

            // add to synchronization data
            try {
                // All items' change sets travel under the "word" key in one call per group.
                JSONObject newFinalData = new JSONObject();
                newFinalData.put("word", newNoSQLData);
                shared.addSyncChanges(newFinalData);
            } catch (JSONException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread; when the count reaches the number of groups (one start
            // button each), the end button is enabled. The result board can appear before the last
            // save finishes, so the button may become enabled while it is shown.
            practiceGroupLogSavedCount++;

            if (practiceGroupLogSavedCount == practiceGroupStartButtonMap.size()) {
                endButton.setEnabled(true);
            }
        }
    }
}
