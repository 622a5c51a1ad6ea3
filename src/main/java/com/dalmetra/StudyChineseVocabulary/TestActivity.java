/*
 * Runs a timed multiple-choice vocabulary test over the words passed in the intent, one board per
 * word, and records how each word went. onCreate checks the extras and builds a SoundPool. With a
 * network it downloads each word's pronunciation, and the start button unlocks when those
 * downloads report back; without a network the start button is enabled at once. Starting picks a
 * random exercise type per word, and renderExerciseOrResultBoard walks trackerIndex upward from 0,
 * starting a countdown for each board; when the countdown runs out the word counts as failed. An
 * answer or timeout stores a status in testStatusMap and animates to the next board until the
 * index passes the last word. For non-entrance tests a background task then writes the results to
 * the my_word table, queues them for sync and enables the continue button.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends LocalizedBaseActivity {

    /**
     * Intent extra keys. Trackers are the words under test and supporters only feed wrong answer
     * options. The type is read with getInt, so an absent type arrives as 0 and fails parseExtras.
     */
    public static final String EXTRA_TEST_TYPE = "test_type";
    public static final String EXTRA_TRACKERS = "trackers";
    public static final String EXTRA_SUPPORTERS = "supporters";
    public static final int TYPE_ENTRANCE = 1;
    public static final int TYPE_QUICK = 2;
    public static final int TYPE_RANDOM = 3;

    /**
     * Keys into each word's SparseArray; a word is read with get(TRACKER_WORD),
     * get(TRACKER_TRANSLATION) and so on.
     */
    public static final int TRACKER_WORD = 1;
    public static final int TRACKER_PHONETIC = 2;
    public static final int TRACKER_TRANSLATION = 3;
    public static final int TRACKER_PRONUNCIATION = 4;
    public static final int TRACKER_MIN_COUNT = 2;

    /**
     * Exercise kinds assigned per word by initExerciseMap and dispatched in
     * renderExerciseOrResultBoard.
     */
    private static final int EXERCISE_TRANSLATING = 1;
    private static final int EXERCISE_FINDING = 2;
    private static final int EXERCISE_LISTENING = 3;

    /**
     * Values kept per tracker index in testStatusMap. Words left at STATUS_ERROR are skipped when
     * results are saved.
     */
    private static final int STATUS_NOT_YET = 0;
    private static final int STATUS_PASSED = 1;
    private static final int STATUS_FAILED = 2;
    private static final int STATUS_ERROR = 3;

    /**
     * setOptions picks the extended pair for entrance tests: four options and 6000 ms per
     * question. Every other type gets two options and 4000 ms.
     */
    private static final int ANSWER_OPTION_COUNT = 2;
    private static final int ANSWER_OPTION_COUNT_EXTENDED = 4;
    private static final int AUTO_NEXT_DELAY = 4000;
    private static final int AUTO_NEXT_DELAY_EXTENDED = 6000;
    private static final int BOARD_CHANGING_DELAY = 1000;
    private static final int BOARD_CHANGING_ANIM_DUR = 200;
    /**
     * Base wait before the start-offline button appears while the start button is still disabled;
     * renderStartBoard adds time for long tests.
     */
    private static final int ONLINE_START_ENABLED_TIMEOUT = 10000;

    /**
     * Filled by setOptions from testType. They drive how many radio buttons a question shows and
     * how long its countdown runs.
     */
    private int autoNextDelay, answerOptionCount;

    private int defaultColor, blackColor, disabledColor;

    private AdView mBannerAd;
    private LinearLayout bottomAdContainer;

    /**
     * The position of a word in trackers is its question order and the key used in testStatusMap,
     * exerciseMap, streamIdMap and trackerBoards.
     */
    private ArrayList<SparseArray<String>> trackers = new ArrayList<>();
    private ArrayList<SparseArray<String>> supporters = new ArrayList<>();
    private SoundPool soundPool;
    /**
     * Maps tracker index to the id returned by soundPool.load, or to 0 when the download gave no
     * file. A missing key is read as 0 through get(index, 0).
     */
    private SparseIntArray streamIdMap = new SparseIntArray();
    private SparseIntArray testStatusMap = new SparseIntArray();
    private SparseIntArray exerciseMap = new SparseIntArray();
    /**
     * Caches each built exercise board by tracker index, so asking for the same index again
     * returns the same views.
     */
    private SparseArray<LinearLayout> trackerBoards = new SparseArray<>();
    private LinearLayout startBoard;

    private Button startButton, endButton;

    /**
     * Carries the delayed board change after an answer; releaseHandler clears everything queued on
     * it.
     */
    private Handler changeBoardDelayHandler = new Handler();
    /**
     * The board change after an answer while it waits; a pause drops it from the handler, and
     * resuming posts it again.
     */
    private Runnable pendingBoardChange;
    private ProgressBar progressBar;
    private TextView progressText;
    private CountDownTimer countDownTimer;
    /**
     * currentAutoNextDelayRemain holds the milliseconds left on the running question. Each tick
     * updates it, so a restarted timer continues from the paused point rather than from full time.
     */
    private int currentTrackerIndex = 0, currentAutoNextDelayRemain;

    /**
     * testStarted is true from a start click until the index passes the last word. testOnline
     * turns false with no network or on an offline start, which removes listening exercises and
     * answer sounds.
     */
    private boolean testStarted = false, testOnline = true;

    private Context context;

    private SQLiteDatabase openWdb;
    private Shared shared;

    /**
     * Every download task started here, kept so onDestroy and a late callback can cancel and flush
     * them.
     */
    private ArrayList<DownloadFilesTask> downloadFilesTasks = new ArrayList<>();

    private int testType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        context = this;

        shared = new Shared(context);
        // Writable handle used later by SaveTestResultsAndEnableEndButtonTask for the score
        // updates.
        openWdb = new OpenDbHelper(context).getWritableDatabase();

        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
        bottomAdContainer = findViewById(R.id.bottom_ad_container);

        RelativeLayout mainContainer = findViewById(R.id.main_container);

        //<editor-fold desc="Init final color values">
        defaultColor = getResources().getColor(R.color.colorTextBlack);
        blackColor = Color.BLACK;
        disabledColor = Color.parseColor("#BBBBBB");
        //</editor-fold>

        if (parseExtras()) {

            setOptions();
            // Seeds the first question's full duration; renderExerciseOrResultBoard resets it
            // again for every question.
            currentAutoNextDelayRemain = autoNextDelay;
            initTestStatusMap();
            initSoundPool();
            // The start button must exist before downloads begin, because their callbacks enable
            // it through enableStartButton.
            initStartButton();

            // Online, the start button stays disabled until the pronunciation downloads report
            // back. Offline, it is enabled at once and the download progress views are hidden.
            if (Util.getIsNetworkAvailable(context)) {
                initMediaPlayers();
            } else {
                testOnline = false;
                enableStartButton(true);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
            }

            initEndButton();

            // Kept in a field because the start button's click handler animates away from this
            // board.
            startBoard = renderStartBoard();
            mainContainer.addView(startBoard);

        } else {
            mainContainer.addView(renderExceptionBoard());
        }

        if (shared.isAdEnabled()) {
            initBannerAd();
            loadBannerAd();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both the question timer and any pending board change are stopped. onPostResume restarts
        // the pending board change, or else the timer from currentAutoNextDelayRemain.
        releaseAutoNext();
        releaseHandler();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The timer is only needed once questions are on screen. Before start and after the last
        // question there is nothing to resume, and an answered question resumes its board change.
        if(pendingBoardChange != null) {
            changeBoardDelayHandler.postDelayed(pendingBoardChange, BOARD_CHANGING_DELAY);
        } else if(testStarted) {
            initAutoNext();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Same stop as onPause; onPostResume decides what to restart.
        releaseAutoNext();
        releaseHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.wtf("activity_life", "destroy");

        // Cancels the downloads first so their callbacks do no more work on a dying activity.
        releaseDownloadFileTasks();

        //release sound pool
        if (soundPool != null) {
            soundPool.release();
        }
        // Nulling the pool matters: a download callback that still arrives sees soundPool == null
        // and releases the tasks rather than loading sounds.
        soundPool = null;
        if (mBannerAd != null) {
            mBannerAd.destroy();
        }
        mBannerAd = null;
    }

    /**
     * Must run after parseExtras, since it branches on the testType read there.
     */
    private void setOptions() {
        if (testType == TYPE_ENTRANCE) {
            answerOptionCount = ANSWER_OPTION_COUNT_EXTENDED;
            autoNextDelay = AUTO_NEXT_DELAY_EXTENDED;
        } else {
            answerOptionCount = ANSWER_OPTION_COUNT;
            autoNextDelay = AUTO_NEXT_DELAY;
        }
    }

    private void releaseDownloadFileTasks() {
        //release download sounds task
        for (DownloadFilesTask task :
                downloadFilesTasks) {
            if (task != null) {
                // cancel(true) may interrupt a running download; flush is the task's own cleanup,
                // and both run for every non-null task in the list.
                task.cancel(true);
                task.flush();
            }
        }
    }

    /**
     * Returns false, after showing a toast, when the type is missing or when trackers plus
     * supporters give fewer words than a question has options.
     */
    @SuppressWarnings("unchecked")
    private boolean parseExtras() {
        Bundle extras = getIntent().getExtras();
        ArrayList<SparseArray<String>> trackerSets = null;
        ArrayList<SparseArray<String>> supporterSets = null;

        if (extras != null) {
            trackerSets = (ArrayList<SparseArray<String>>) extras.getSerializable(EXTRA_TRACKERS);
            supporterSets = (ArrayList<SparseArray<String>>) extras.getSerializable(EXTRA_SUPPORTERS);
            // An absent extra yields 0 here, which the check below treats as invalid.
            testType = extras.getInt(EXTRA_TEST_TYPE);
        }

        // Each question draws answerOptionCount - 1 distractors from the other trackers and the
        // supporters. That pool therefore has to hold at least that many entries, or subList in
        // the render methods throws; entrance tests ask with more options.
        if (testType == 0
                || trackerSets == null
                || trackerSets.size() == 0
                || trackerSets.size() + (supporterSets == null ? 0 : supporterSets.size())
                        < (testType == TYPE_ENTRANCE ? ANSWER_OPTION_COUNT_EXTENDED : ANSWER_OPTION_COUNT)){
            Toast.makeText(context, getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            trackers = trackerSets;
            if (supporterSets != null) {
                supporters = supporterSets;
            }
            return true;
        }
    }

    private void initSoundPool() {
        int trackerCount = trackers.size();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // One stream per word is allowed, the same count as the sounds that can be loaded.
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(trackerCount)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            soundPool = new SoundPool(trackerCount, AudioManager.STREAM_MUSIC, 0);
        }

        // Fires once per loaded sample, so checkIfSoundsReady runs again as each sound finishes
        // loading, whatever the load status.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                checkIfSoundsReady();
            }
        });
    }

    /**
     * Enables the start button and marks it with the sound error icon if any word has no file.
     * Before the test starts, it freezes the download progress display at the last reported value.
     */
    private void checkIfSoundsReady() {
        boolean someAreMissing = false;
        for (int i = 0; i < streamIdMap.size(); i++) {
            // Keys are tracker indexes 0..n-1, so get(i) reads word i; a 0 means its download gave
            // no file.
            if (streamIdMap.get(i) == 0) {
                someAreMissing = true;
            }
        }

        enableStartButton(someAreMissing);

        if (!testStarted) {
            // Progress is kept in tenths of a percent, so a bar stuck at 850 shows 85 as the
            // fetched share before the bar is hidden.
            if (progressBar.getProgress() < progressBar.getMax()) {
                progressBar.setVisibility(View.GONE);
                progressText.setText(String.format(Locale.getDefault(), getResources().getString(R.string.fetched_data_percent), progressBar.getProgress() / 10));
            }
        }
    }

    private void initTestStatusMap() {
        for (int i = 0; i < trackers.size(); i++) {
            testStatusMap.put(i, STATUS_NOT_YET);
        }
    }

    private void initExerciseMap() {

        int[] useTypes;

        // Listening needs a downloaded sound, so offline tests and entrance tests only mix
        // translating and finding.
        if (!testOnline || testType == TYPE_ENTRANCE) {
            useTypes = new int[] {
                    EXERCISE_TRANSLATING,
                    EXERCISE_FINDING
            };
        } else {
            useTypes = new int[] {
                    EXERCISE_TRANSLATING,
                    EXERCISE_FINDING,
                    EXERCISE_LISTENING
            };
        }

        for (int i = 0; i < trackers.size(); i++) {
            // Each word gets an independent uniform pick, e.g. with three types a word has a
            // one-in-three chance of listening.
            int randIndex = new Random().nextInt(useTypes.length);
            exerciseMap.put(i, useTypes[randIndex]);
        }
    }

    private void initStartButton() {
        startButton = new Button(context);
        Styles.styleButton(context, startButton);
        startButton.setText(getResources().getString(R.string.action_start));
        // Stays disabled until enableStartButton runs, either offline in onCreate or after
        // downloads report in.
        startButton.setEnabled(false);
    }

    /**
     * Always enables the button; issue only adds the error icon and padding, and nothing here
     * removes that icon again.
     */
    private void enableStartButton(boolean issue) {
        startButton.setEnabled(true);
        if (issue) {
            startButton.setCompoundDrawablePadding(Util.dpToPx(context, 5));
            startButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_error, 0, 0, 0);
        }
    }

    private void initEndButton() {
        endButton = new Button(context, null, android.R.attr.buttonStyle);
        endButton.setText(getResources().getString(R.string.action_continue));
        endButton.setEnabled(false);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Starts the question countdown from currentAutoNextDelayRemain, which is full time for a new
     * question or the leftover after a pause.
     */
    private void initAutoNext() {
        int delay = currentAutoNextDelayRemain;

        // Cancels any timer still running so two countdowns never drive the same progress bar or
        // both fire onFinish.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Ticks every 10 ms, so the progress bar moves smoothly and the saved remainder is at most
        // a tick stale.
        countDownTimer = new CountDownTimer(delay, 10) {
            @Override
            public void onTick(long millisec) {
                currentAutoNextDelayRemain = (int) millisec;
                // Maps time left onto 0..1000. With autoNextDelay 4000 and 3000 ms left, 3000 *
                // 1000 / 4000 = 750, so progress is 1000 - 750 = 250.
                progressBar.setProgress(1000 - Math.round(millisec * 1000 / autoNextDelay));
            }

            @Override
            public void onFinish() {
                // Timeout path: the word is marked failed and the next board (or the result board)
                // is animated in without the BOARD_CHANGING_DELAY pause that follows an answer.
                LinearLayout currentBoard = trackerBoards.get(currentTrackerIndex);
                LinearLayout nextBoard;

                if (currentBoard != null) {
                    nextBoard = updateTestStatusAndRenderNextBoard(currentTrackerIndex, false);
                    changeBoard(currentBoard, nextBoard);
                }
            }
        };
        countDownTimer.start();
    }

    private void releaseAutoNext() {
        // Cancels without nulling or resetting currentAutoNextDelayRemain, so initAutoNext can
        // resume from the same remainder.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void releaseHandler() {
        // Removes every queued runnable, including pendingBoardChange. The field itself is left
        // set so onPostResume can post it again.
        changeBoardDelayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * A null isPass records STATUS_ERROR, true records passed and false records failed.
     */
    private void updateTestStatus(int trackerIndex, Boolean isPass) {
        if (isPass == null) {
            testStatusMap.put(trackerIndex, STATUS_ERROR);
        } else if (isPass) {
            testStatusMap.put(trackerIndex, STATUS_PASSED);
        } else {
            testStatusMap.put(trackerIndex, STATUS_FAILED);
        }
    }

    private boolean getTrackerIsFailed(int trackerIndex) {
        return testStatusMap.get(trackerIndex) == STATUS_FAILED;
    }

    private boolean getTrackerIsPassed(int trackerIndex) {
        return testStatusMap.get(trackerIndex) == STATUS_PASSED;
    }

    private boolean getTrackerIsError(int trackerIndex) {
        return testStatusMap.get(trackerIndex) == STATUS_ERROR;
    }

    private void changeBoard(final ViewGroup currentBoard, final ViewGroup nextBoard) {
        Util.changeBoardAnimated(context, currentBoard, nextBoard, BOARD_CHANGING_ANIM_DUR, 300);
    }

    /**
     * The status is stored before rendering, because rendering past the last word builds a result
     * board that counts passes from testStatusMap.
     */
    private LinearLayout updateTestStatusAndRenderNextBoard(int trackerIndex, Boolean isPass) {
        updateTestStatus(trackerIndex, isPass);
        return renderExerciseOrResultBoard(trackerIndex + 1);
    }

    /**
     * Records the answer and moves to the next board after BOARD_CHANGING_DELAY ms; the change
     * waits in pendingBoardChange while it is posted.
     */
    private void postBoardChange(final LinearLayout layout, final int trackerIndex, final boolean isCorrect) {
        // The runnable is stored in pendingBoardChange as it is posted, so a pause in the next
        // second can be resumed by onPostResume.
        changeBoardDelayHandler.postDelayed(pendingBoardChange = new Runnable() {
            @Override
            public void run() {
                // Cleared first so a later resume does not post this change a second time.
                pendingBoardChange = null;
                changeBoard(layout, updateTestStatusAndRenderNextBoard(trackerIndex, isCorrect));
                // Drops anything else still queued on the handler once the board has moved on.
                changeBoardDelayHandler.removeCallbacksAndMessages(null);
            }
        }, BOARD_CHANGING_DELAY);
    }

    private void initMediaPlayers() {
        // Download results come back by list position; this list turns position i back into
        // tracker index i when storing sound ids.
        final ArrayList<Integer> trackerIndexes = new ArrayList<>();
        for (int i = 0; i < trackers.size(); i++) {
            trackerIndexes.add(i);
        }

        ArrayList<String> filesPaths = new ArrayList<>();

        for (int trackerIndex : trackerIndexes) {
            SparseArray<String> tracker = trackers.get(trackerIndex);
            // One path per word, in tracker order, so filesPaths.get(i) belongs to
            // trackers.get(i).
            filesPaths.add(Util.getWordPronUri(context, tracker.get(TRACKER_WORD), tracker.get(TRACKER_PRONUNCIATION)));
        }

        DownloadFilesTask downloadFileTask = new DownloadFilesTask(context, filesPaths, new DownloadFilesTask.Callback() {
            @Override
            public void onDone(ArrayList<String> filesPathsResult) {
                Log.wtf("sound_pool filePaths", filesPathsResult.toString());
                // A null pool means onDestroy already ran, so the results are discarded and the
                // tasks released.
                if (soundPool != null) {

                    boolean allMissing = true;
                    boolean noneMissing = true;

                    for (int i = 0; i < filesPathsResult.size(); i++) {

                        String filePathResult = filesPathsResult.get(i);

                        if (filePathResult != null) {
                            allMissing = false;
                            // Loading is asynchronous; the returned id is stored now but only
                            // becomes playable after onLoadComplete.
                            int streamId = soundPool.load(filePathResult, 1);
                            // current track index is stored to decide play which sound should play
                            streamIdMap.put(trackerIndexes.get(i), streamId);
                        } else {
                            noneMissing = false;
                            // Storing 0 marks the word as soundless; checkIfSoundsReady then shows
                            // the error icon and listening boards fall back to text.
                            streamIdMap.put(trackerIndexes.get(i), 0);
                        }
                    }

                    // When every download failed this is skipped, so the start button stays
                    // disabled and only the start-offline button, added after its timeout, can
                    // start the test.
                    if (!allMissing) {
                        checkIfSoundsReady();
                    }

                    // Progress views are hidden only when every file arrived and no test is
                    // running; otherwise checkIfSoundsReady shows the fetched share.
                    if (noneMissing && !testStarted) {
                        progressBar.setVisibility(View.GONE);
                        progressText.setVisibility(View.GONE);
                    }

                } else {
                    releaseDownloadFileTasks();
                }
            }

            @Override
            public void onProgress(int percent) {
                // Only accepts larger values, so late or out-of-order reports never move the bar
                // backward; 735 is displayed as 73.
                if (!testStarted && percent > progressBar.getProgress()) {
                    progressBar.setProgress(percent);
                    progressText.setText(String.format(Locale.getDefault(), getResources().getString(R.string.fetching_data_percent), percent / 10));
                }
            }
        });

        downloadFilesTasks.add(downloadFileTask);

        //noinspection unchecked
        downloadFileTask.execute();
    }

    private LinearLayout renderExerciseOrResultBoard(int trackerIndex) {

        Log.wtf("test_tracker_index", "" + trackerIndex);
        Log.wtf("test_tracker_size", "" + trackers.size());


        // Valid indexes are 0..size-1; the first index past the end produces the result board
        // instead.
        if (trackerIndex <= trackers.size()-1) {
            currentTrackerIndex = trackerIndex;
            currentAutoNextDelayRemain = autoNextDelay;
            progressText.setText(String.format(Locale.getDefault(), getResources().getString(R.string.question_pos_of_all), (currentTrackerIndex+1), trackers.size()));

            // The countdown starts here, when the board is requested, not when its animation
            // finishes.
            initAutoNext();

            // A cached board is returned as is, with the answers it already shows.
            if (trackerBoards.get(trackerIndex) != null) {
                return trackerBoards.get(trackerIndex);
            } else {
                LinearLayout exerciseBoard;
                switch (exerciseMap.get(trackerIndex)) {
                    case EXERCISE_FINDING:
                        exerciseBoard = renderFindingExerciseBoard(trackerIndex);
                        break;
                    case EXERCISE_LISTENING:
                        exerciseBoard = renderListeningExerciseBoard(trackerIndex);
                        break;
                    case EXERCISE_TRANSLATING:
                        exerciseBoard = renderTranslatingExerciseBoard(trackerIndex);
                        break;
                    // An exercise type outside the three known ones shows the error board in place
                    // of a question.
                    default:
                        exerciseBoard = renderExceptionBoard();
                }
                trackerBoards.put(trackerIndex, exerciseBoard);
                return exerciseBoard;
            }
        } else {  // When test is done
            // No question is left for the timer to resume.
            testStarted = false;

            //<editor-fold desc="hide the progress bar">
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            //</editor-fold>

            if (testType == TYPE_ENTRANCE) {
                // Entrance results are not saved to the database; the static flag is set and the
                // continue button is usable immediately.
                Shared.entranceTested = true;
                endButton.setEnabled(true);
                return renderEntranceResultBoard();
            } else {
                // The continue button stays disabled until the background save finishes and
                // onPostExecute enables it.
                new SaveTestResultsAndEnableEndButtonTask().execute();
                return renderResultBoard();
            }
        }
    }

    private LinearLayout renderStartBoard() {
        final LinearLayout board = Util.createBoardLayout(context);

        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dpToPx(context, 60));
        iconLp.setMargins(0, Util.dpToPx(context, 10), 0, Util.dpToPx(context, 10));

        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.setMargins(0, Util.dpToPx(context, 30), 0, Util.dpToPx(context, 20));

        LinearLayout.LayoutParams desLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        desLp.setMargins(0, 0, 0, Util.dpToPx(context, 40));


        //<editor-fold desc="Create and init icon ImageView">
        final ImageView icon = new ImageView(context);
        icon.setLayoutParams(iconLp);
        board.addView(icon);
        //</editor-fold>

        //<editor-fold desc="Create and init title TextView">
        final TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(getResources().getColor(R.color.colorPrimary));
        title.setLayoutParams(titleLp);
        board.addView(title);

        // Only the three known test types set an icon and title; any other type leaves both empty.
        switch (testType) {
            case TYPE_RANDOM:
                icon.setImageResource(R.drawable.ic_cone_color);
                title.setText(R.string.random_test);
                break;
            case TYPE_QUICK:
                icon.setImageResource(R.drawable.ic_question_answer);
                title.setText(R.string.quick_test);
                break;
            case TYPE_ENTRANCE:
                icon.setImageResource(R.drawable.ic_question_answer);
                title.setText(R.string.entrance_test_title);
                break;
        }
        //</editor-fold>

        //<editor-fold desc="Create and init description TextView">
        final TextView desTv = new TextView(context);
        desTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        desTv.setGravity(Gravity.CENTER);
        desTv.setTextColor(Color.GRAY);
        // The count is trackers.size() and the seconds are autoNextDelay / 1000, e.g. 10 words in
        // a quick test give 10 and 4.
        desTv.setText(String.format(Locale.getDefault(), getResources().getString(R.string.test_intro_num_questions_num_seconds), trackers.size(), (autoNextDelay/1000)));
        desTv.setLayoutParams(desLp);
        board.addView(desTv);
        //</editor-fold>

        // Start
        startButton.setLayoutParams(desLp);
        startButton.setGravity(Gravity.CENTER);
        // The exercise map is built only on start, so the testOnline value at that moment decides
        // whether listening questions can appear.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initExerciseMap();
                testStarted = true;
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                changeBoard(board, renderExerciseOrResultBoard(0));
            }
        });
        // The start button is created once in initStartButton; it is detached from any earlier
        // parent before being added here.
        if (startButton.getParent() != null) {
            ((ViewGroup) startButton.getParent()).removeView(startButton);
        }
        board.addView(startButton);

        // Offline tests already have an enabled start button, so only online tests get the
        // fallback offline button.
        if (testOnline) {
            // Start offline
            final Button startOfflineButton = new Button(context, null, android.R.attr.buttonBarButtonStyle);
            startOfflineButton.setText(getResources().getString(R.string.action_start_offline));
            startOfflineButton.setLayoutParams(desLp);
            startOfflineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before initExerciseMap so no listening exercise is drawn and answer
                    // boards skip sound playback.
                    testOnline = false;
                    initExerciseMap();
                    testStarted = true;
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    changeBoard(board, renderExerciseOrResultBoard(0));
                }
            });
            int postDelayedDuration;
            // Waits a further second for each word past ten: 15 words give 10000 + 5 * 1000 =
            // 15000 ms, and 8 words give 10000 ms.
            if (trackers.size() > 10) {
                postDelayedDuration = ONLINE_START_ENABLED_TIMEOUT + ((trackers.size() - 10)*1000);
            } else {
                postDelayedDuration = ONLINE_START_ENABLED_TIMEOUT;
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fallback is added only if the downloads have still not enabled start,
                    // and it is placed right after the start button.
                    if (!startButton.isEnabled()) {
                        board.addView(startOfflineButton, board.indexOfChild(startButton)+1);
                    }
                }
            }, postDelayedDuration);
        }

        return board;
    }

    private LinearLayout renderExceptionBoard() {
        final LinearLayout layout = Util.createBoardLayout(context);
        TextView tv = createTitleTextView();
        tv.setText(getResources().getString(R.string.something_went_wrong));
        layout.addView(tv);

        return layout;
    }

    private LinearLayout renderResultBoard() {
        final LinearLayout layout = Util.createBoardLayout(context);

        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.setMargins(0, Util.dpToPx(context, 30), 0, Util.dpToPx(context, 15));

        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dpToPx(context, 100));
        imgLp.setMargins(0, 0, 0, Util.dpToPx(context, 40));

        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descLp.setMargins(0, 0, 0, Util.dpToPx(context, 40));

        final TextView title = createResultTitleTextView();
        title.setLayoutParams(titleLp);
        layout.addView(title);

        final TextView desc = createResultDetailTextView();
        desc.setLayoutParams(descLp);
        layout.addView(desc);

        final ImageView image = new ImageView(context);
        image.setLayoutParams(imgLp);
        layout.addView(image);

        // A word counts only when its status is STATUS_PASSED; failed and error words are both
        // left out.
        int passCount = 0;
        for (int i = 0; i < trackers.size(); i++) {
            if (getTrackerIsPassed(i)) {
                passCount++;
            }
        }

        // Three tiers: every word passed, at least one passed, or none passed, each with its own
        // colour, text and image.
        if (passCount == trackers.size()) {
            title.setTextColor(getResources().getColor(R.color.colorUltra));
            title.setText(getResources().getString(R.string.learning_result_title_perfect));
            desc.setText(String.format(getResources().getString(R.string.learning_result_detail_perfect), passCount));
            image.setImageResource(R.drawable.ic_cup_color);
        } else if (passCount > 0) {
            title.setTextColor(getResources().getColor(R.color.colorPositive));
            title.setText(getResources().getString(R.string.learning_result_title_good));
            desc.setText(String.format(getResources().getString(R.string.learning_result_detail_good), passCount));
            image.setImageResource(R.drawable.ic_medal_color);
        } else {
            title.setTextColor(getResources().getColor(R.color.colorPrimary));
            title.setText(getResources().getString(R.string.learning_result_title_bad));
            desc.setText(getResources().getString(R.string.learning_result_detail_bad));
            image.setImageResource(R.drawable.ic_sad_color);
        }

        // endButton is a single view created in initEndButton and placed on whichever result board
        // is built.
        endButton.setLayoutParams(descLp);
        layout.addView(endButton);

        return layout;
    }

    private LinearLayout renderEntranceResultBoard() {
        final LinearLayout layout = Util.createBoardLayout(context);

        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.setMargins(0, Util.dpToPx(context, 30), 0, Util.dpToPx(context, 30));

        LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descLp.setMargins(0, 0, 0, Util.dpToPx(context, 30));

        LinearLayout.LayoutParams paragraphLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paragraphLp.setMargins(0, Util.dpToPx(context, 10), 0, Util.dpToPx(context, 10));

        // Same pass count as renderResultBoard, shown as correct out of total words.
        int correctCount = 0;
        for (int i = 0; i < trackers.size(); i++) {
            if (getTrackerIsPassed(i)) {
                correctCount++;
            }
        }

        // title
        final TextView title = createResultTitleTextView();
        title.setLayoutParams(titleLp);
        title.setTextColor(getResources().getColor(R.color.colorPrimary));
        layout.addView(title);

        title.setText(String.format(Locale.getDefault(), getResources().getString(R.string.entrance_test_result_num_correct_words_of_total_words),
                correctCount,
                trackers.size()
        ));

        endButton.setLayoutParams(descLp);
        layout.addView(endButton);

        return layout;
    }

    private LinearLayout renderTranslatingExerciseBoard(final int trackerIndex) {
        final SparseArray<String> tracker = trackers.get(trackerIndex);

        final LinearLayout layout = Util.createBoardLayout(context);

        TextView hint = createHintTextView();
        hint.setText(getResources().getString(R.string.choose_the_correct_translation));
        layout.addView(hint);

        TextView question = createQuestionTextView();
        question.setText(tracker.get(TRACKER_WORD));
        layout.addView(question);

        final RadioGroup answerGroup = new RadioGroup(context);
        answerGroup.setOrientation(RadioGroup.VERTICAL);
        layout.addView(answerGroup);

        // Wrong options come from the other words' translations plus every supporter's
        // translation; the word itself is excluded.
        ArrayList<String> choices = new ArrayList<>();

        for (int i = 0; i < trackers.size(); i++) {
            if (i != trackerIndex) {
                choices.add(trackers.get(i).get(TRACKER_TRANSLATION));
            }
        }

        for (int i = 0; i < supporters.size(); i++) {
            choices.add(supporters.get(i).get(TRACKER_TRANSLATION));
        }

        Collections.shuffle(choices);

        // Takes answerOptionCount - 1 distractors after shuffling. With 5 words and 3 supporters
        // in a quick test the pool holds 4 + 3 = 7 and one is picked, so two buttons show after
        // the correct translation is added and the list is shuffled again.
        ArrayList<String> selectedChoices = new ArrayList<>(choices.subList(0, answerOptionCount - 1));
        selectedChoices.add(tracker.get(TRACKER_TRANSLATION));

        Collections.shuffle(selectedChoices);

        for (String choice : selectedChoices) {
            RadioButton answer = new RadioButton(context);
            answer.setText(choice);
            answerGroup.addView(answer);
        }

        Styles.styleRadioGroup(context, answerGroup);

        answerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                // The checked button is looked up by view id in the activity, using the id the
                // radio group reports.
                RadioButton userPickedBtn = findViewById(checkId);

                // Correctness is decided by comparing the button text with the word's translation,
                // not by the button's position.
                final boolean isCorrect = userPickedBtn.getText().toString().equals(tracker.get(TRACKER_TRANSLATION));

                // Every button is disabled so the answer cannot be changed. The pick is marked
                // activated if right or struck through if wrong, the correct one is activated, and
                // the rest are greyed.
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    RadioButton btn = (RadioButton) radioGroup.getChildAt(i);
                    btn.setEnabled(false);

                    if (btn.getId() == checkId) {
                        btn.setActivated(isCorrect);
                        btn.setTextColor(blackColor);
                        if (!isCorrect) {
                            btn.setPaintFlags(btn.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                    } else if (btn.getText().toString().equals(tracker.get(TRACKER_TRANSLATION))) {
                        btn.setActivated(true);
                        btn.setTextColor(blackColor);
                    } else {
                        btn.setTextColor(disabledColor);
                    }
                }

                // Plays the word's pronunciation after answering, but only in online tests and
                // only when a sample id was stored.
                if (testOnline) {
                    final int streamId = streamIdMap.get(trackerIndex, 0);

                    if (streamId > 0) {
                        soundPool.play(streamId, 1, 1, 1, 0, 1);
                    }
                }
                // The timer is stopped before the delayed change, so a timeout cannot also mark
                // the word and switch boards.
                releaseAutoNext();
                postBoardChange(layout, trackerIndex, isCorrect);
            }
        });

        return layout;
    }

    /**
     * Reverse of the translating board: the translation is shown and the word must be picked, with
     * distractors drawn from the other words and the supporters.
     */
    private LinearLayout renderFindingExerciseBoard(final int trackerIndex) {
        final SparseArray<String> tracker = trackers.get(trackerIndex);

        final LinearLayout layout = Util.createBoardLayout(context);

        TextView hint = createHintTextView();
        hint.setText(getResources().getString(R.string.choose_the_correct_word));
        layout.addView(hint);

        TextView question = createQuestionTextView();
        question.setText(tracker.get(TRACKER_TRANSLATION));
        layout.addView(question);

        final RadioGroup answerGroup = new RadioGroup(context);
        answerGroup.setOrientation(RadioGroup.VERTICAL);
        layout.addView(answerGroup);

        ArrayList<String> choices = new ArrayList<>();

        for (int i = 0; i < trackers.size(); i++) {
            if (i != trackerIndex) {
                choices.add(trackers.get(i).get(TRACKER_WORD));
            }
        }

        for (int i = 0; i < supporters.size(); i++) {
            choices.add(supporters.get(i).get(TRACKER_WORD));
        }

        Collections.shuffle(choices);

        // Same pool rule as the translating board, so parseExtras guarantees enough entries for
        // answerOptionCount - 1 picks.
        ArrayList<String> selectedChoices = new ArrayList<>(choices.subList(0, answerOptionCount - 1));
        selectedChoices.add(tracker.get(TRACKER_WORD));

        Collections.shuffle(selectedChoices);

        for (String choice : selectedChoices) {
            RadioButton answer = new RadioButton(context);
            answer.setText(choice);
            answerGroup.addView(answer);
        }

        Styles.styleRadioGroup(context, answerGroup);

        answerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                RadioButton userPickedBtn = findViewById(checkId);

                // Compared against the word text, so correctness again depends only on the string
                // shown.
                final boolean isCorrect = userPickedBtn.getText().toString().equals(tracker.get(TRACKER_WORD));

                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    RadioButton btn = (RadioButton) radioGroup.getChildAt(i);
                    btn.setEnabled(false);

                    if (btn.getId() == checkId) {
                        btn.setActivated(isCorrect);
                        btn.setTextColor(blackColor);
                        if (!isCorrect) {
                            btn.setPaintFlags(btn.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                    } else if (btn.getText().toString().equals(tracker.get(TRACKER_WORD))) {
                        btn.setActivated(true);
                        btn.setTextColor(blackColor);
                    } else {
                        btn.setTextColor(disabledColor);
                    }
                }

                if (testOnline) {
                    final int streamId = streamIdMap.get(trackerIndex, 0);
                    if (streamId > 0) {
                        soundPool.play(streamId, 1, 1, 1, 0, 1);
                    }
                }
                releaseAutoNext();
                postBoardChange(layout, trackerIndex, isCorrect);
            }
        });

        return layout;
    }

    private LinearLayout renderListeningExerciseBoard(final int trackerIndex) {
        final SparseArray<String> tracker = trackers.get(trackerIndex);

        final LinearLayout layout = Util.createBoardLayout(context);

        final TextView hint = createHintTextView();
        layout.addView(hint);
        // A value of 0 means no sound for this word, whether the download failed or none was
        // attempted.
        final int streamId = streamIdMap.get(trackerIndex, 0);
        final ImageButton speechBtn = Util.createQuestionSpeechButton(context);

        // With a sound, only a speaker button is shown and the word text stays hidden.
        if (streamId > 0) {
            hint.setText(getResources().getString(R.string.choose_the_correct_translation));
            layout.addView(speechBtn);

            speechBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    soundPool.play(streamId, 1, 1, 1, 0, 1);
                }
            });

            // Plays the sound once as soon as the board is built, before the user taps anything.
            speechBtn.callOnClick();

        } else {
            // Without a sound the board falls back to showing the written word and asking for its
            // translation.
            hint.setText(getResources().getString(R.string.choose_the_correct_translation));
            TextView question = createQuestionTextView();
            question.setText(tracker.get(TRACKER_WORD));
            layout.addView(question);
        }

        final RadioGroup answerGroup = new RadioGroup(context);
        answerGroup.setOrientation(RadioGroup.VERTICAL);
        layout.addView(answerGroup);

        ArrayList<String> choices = new ArrayList<>();

        for (int i = 0; i < trackers.size(); i++) {
            if (i != trackerIndex) {
                choices.add(trackers.get(i).get(TRACKER_TRANSLATION));
            }
        }

        for (int i = 0; i < supporters.size(); i++) {
            choices.add(supporters.get(i).get(TRACKER_TRANSLATION));
        }

        Collections.shuffle(choices);

        // Distractors are translations, as on the translating board, so the same pool size rule
        // holds.
        ArrayList<String> selectedChoices = new ArrayList<>(choices.subList(0, answerOptionCount - 1));
        selectedChoices.add(tracker.get(TRACKER_TRANSLATION));

        Collections.shuffle(selectedChoices);

        for (String choice : selectedChoices) {
            RadioButton answer = new RadioButton(context);
            answer.setText(choice);
            answerGroup.addView(answer);
        }

        Styles.styleRadioGroup(context, answerGroup);

        answerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                RadioButton userPickedBtn = findViewById(checkId);

                final boolean isCorrect = userPickedBtn.getText().toString().equals(tracker.get(TRACKER_TRANSLATION));

                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    RadioButton btn = (RadioButton) radioGroup.getChildAt(i);
                    btn.setEnabled(false);

                    if (btn.getId() == checkId) {
                        btn.setActivated(isCorrect);
                        btn.setTextColor(blackColor);
                        if (!isCorrect) {
                            btn.setPaintFlags(btn.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                    } else if (btn.getText().toString().equals(tracker.get(TRACKER_TRANSLATION))) {
                        btn.setActivated(true);
                        btn.setTextColor(blackColor);
                    } else {
                        btn.setTextColor(disabledColor);
                    }
                }

                // Replays the word after the answer if a sound exists; unlike the other boards
                // this does not check testOnline.
                if (streamId > 0) {
                    speechBtn.callOnClick();
                }
                // Stops the countdown before the delayed board change, as on the other exercise
                // boards.
                releaseAutoNext();
                postBoardChange(layout, trackerIndex, isCorrect);
            }
        });

        return layout;
    }

    /**
     * Shared question text style with a 20 dp bottom margin and full width.
     */
    private TextView createQuestionTextView() {
        TextView question = new TextView(context);
        Styles.styleQuestion(context, question);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, Util.dpToPx(context, 20));
        question.setLayoutParams(lp);

        return question;
    }

    /**
     * Used by the error board for its message.
     */
    private TextView createTitleTextView() {
        final TextView tv = new TextView(context);
        Styles.styleIntroTitle(tv);
        return tv;
    }

    private TextView createResultTitleTextView() {
        final TextView tv = new TextView(context);
        Styles.styleSmallResultTitle(context, tv);
        return tv;
    }

    private TextView createResultDetailTextView() {
        final TextView tv = new TextView(context);
        Styles.styleResultDetail(tv);
        return tv;
    }

    /**
     * Shared instruction text with a 30 dp gap before the question.
     */
    private TextView createHintTextView() {
        final TextView hint = new TextView(context);
        Styles.styleHintTitle(hint);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, Util.dpToPx(context, 30));
        hint.setLayoutParams(lp);

        return hint;
    }

    /**
     * Builds the ad view without attaching it; it is added to the bottom container only once an ad
     * loads.
     */
    private void initBannerAd() {
        // Create an ad.
        mBannerAd = new AdView(context);
        mBannerAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mBannerAd.setAdUnitId("ca-app-pub-3940256099942544/6300978111");

        // Set the AdListener.
        mBannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Attaching only on a successful load keeps the container empty while no ad is
                // available.
                bottomAdContainer.addView(mBannerAd);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load is retried one second later.
                Log.wtf("test_banner_load_failed", String.valueOf(errorCode));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadBannerAd();
                    }
                }, 1000);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    /**
     * Does nothing when the ad view was never created or was nulled in onDestroy.
     */
    private void loadBannerAd() {
        if (mBannerAd != null) {
            AdRequest mAdRequest = new AdRequest.Builder().build();
            mBannerAd.loadAd(mAdRequest);
        }
    }

    /**
     * Writes every non-error word's outcome to my_word, collects the same changes as JSON and
     * hands them to shared.addSyncChanges; the continue button is enabled on the main thread
     * afterward.
     */
    class SaveTestResultsAndEnableEndButtonTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            // One timestamp shared by every row updated in this save, in a fixed US format.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            String updateSql;
            String[] updateValues;

            JSONObject statsChanges = new JSONObject();

            // Walks every tracker index, skipping words whose status is STATUS_ERROR.
            for (int i = 0; i <= trackers.size() - 1; i++) {
                if (!getTrackerIsError(i)) {
                    int testStatus;

                    String word = trackers.get(i).get(TRACKER_WORD);
                    String phonetic = trackers.get(i).get(TRACKER_PHONETIC);
                    String translation = trackers.get(i).get(TRACKER_TRANSLATION);
                    String language_code = shared.getNativeLanguageCode();

                    JSONObject statsChange = new JSONObject();

                    if (getTrackerIsFailed(i)) {
                        // Stored scores use their own scale: 1 for a failed word and 2 for a
                        // passed word, unlike the STATUS_ constants.
                        testStatus = 1;

                        // Shifts the last three scores and times down one place and writes the new
                        // one. SQLite evaluates every right-hand side from the old row, so last
                        // scores of 2, 1 and 2 become 1, 2 and 1 after a failure.
                        updateSql = String.format(
                                Locale.getDefault(),
                                "UPDATE %s SET %s = %s + 1, %s = %s, %s = %s, %s = @score, %s = %s, %s = %s, %s = @time WHERE %s = @word AND %s = @translation AND %s = @languageCode",
                                "my_word", "tested_count", "tested_count",
                                "last_third_tested_score", "last_second_tested_score",
                                "last_second_tested_score", "last_tested_score",
                                "last_tested_score",
                                "last_third_tested_time", "last_second_tested_time",
                                "last_second_tested_time", "last_tested_time",
                                "last_tested_time",
                                "word",
                                "translation",
                                "language_code"
                        );

                        // SQLite numbers named parameters by first appearance, so @score, @time,
                        // @word, @translation and @languageCode take these five values in this
                        // order.
                        updateValues = new String[] {Integer.toString(testStatus), date, word, translation, language_code};

                        try {
                            statsChange.put("tested_count", 1);
                            statsChange.put("last_tested_score", 1);
                            statsChange.put("last_tested_time", date);
                        } catch (JSONException e) {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // Passed words also bump tested_pass_count; everything else matches the
                        // failed branch.
                        testStatus = 2;

                        updateSql = String.format(
                                Locale.getDefault(),
                                "UPDATE %s SET %s = %s + 1, %s = %s + 1, %s = %s, %s = %s, %s = @score, %s = %s, %s = %s, %s = @time WHERE %s = @word AND %s = @translation AND %s = @languageCode",
                                "my_word", "tested_count", "tested_count",
                                "tested_pass_count", "tested_pass_count",
                                "last_third_tested_score", "last_second_tested_score",
                                "last_second_tested_score", "last_tested_score",
                                "last_tested_score",
                                "last_third_tested_time", "last_second_tested_time",
                                "last_second_tested_time", "last_tested_time",
                                "last_tested_time",
                                "word",
                                "translation",
                                "language_code"
                        );

                        updateValues = new String[] {Integer.toString(testStatus), date, word, translation, language_code};

                        try {
                            statsChange.put("tested_count", 1);
                            statsChange.put("tested_pass_count", 1);
                            statsChange.put("last_tested_score", 2);
                            statsChange.put("last_tested_time", date);
                        } catch (JSONException e) {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    // rawQuery compiles the UPDATE but does not run it until the cursor is
                    // stepped.
                    Cursor cursor = openWdb.rawQuery(updateSql, updateValues);

                    if (cursor != null) {
                        // Stepping the cursor is what actually executes the UPDATE; closing it
                        // then frees the statement.
                        cursor.moveToFirst();
                        cursor.close();
                        try {
                            // Keyed by the word's unique id from word, phonetic, translation and
                            // language, so each word appears at most once in the sync payload.
                            statsChanges.put(Shared.getMyWordUniqueId(word, phonetic, translation, language_code), statsChange);
                        } catch (JSONException e) {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            // All collected word changes are wrapped under a single "word" key and queued in one
            // call.
            try {
                JSONObject wordChanges = new JSONObject();
                wordChanges.put("word", statsChanges);
                shared.addSyncChanges(wordChanges);
            } catch (JSONException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread once the save finishes, making the continue button on the
            // result board usable.
            endButton.setEnabled(true);
        }
    }
}
