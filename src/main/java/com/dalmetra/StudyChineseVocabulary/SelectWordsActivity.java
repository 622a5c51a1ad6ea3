/*
 * Runs a word-picking screen where suggested vocabulary words are shown one per page in a
 * ViewPager, and the user marks each as selected, known or reported. Words arrive in batches from
 * SuggestWordsTask into the static suggestedTrackers list, and more are requested whenever paging
 * settles on the last page. Each page fragment reads its word by index from that list and moves
 * the same tracker object between the static selected, known and reported lists. It also prepares
 * a MediaPlayer for the pronunciation, registering it in mediaPlayerMap by page index so the pager
 * can play the current page and release players that are far away. Saving copies the three lists
 * into SaveMyWordsTask and returns to MainActivity; this happens from the menu, or automatically
 * once the selection count reaches the selectable count.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectWordsActivity extends LocalizedBaseActivity {

    /**
     * The running activity; the static fragment and static helpers receive an AppCompatActivity
     * passed in instead, either this or the fragment's host.
     */
    protected AppCompatActivity context;
    /**
     * Words loaded so far, in page order; page index N shows element N, and each tracker maps the
     * TRACKER_* keys to its word fields.
     */
    private static ArrayList<SparseArray<String>> suggestedTrackers = new ArrayList<>();
    /**
     * The user's choices hold the same tracker instances as suggestedTrackers, and the click
     * handlers keep a tracker in at most one of the three lists. These lists are static so the
     * static fragment can reach them, and they outlive a recreation of the activity until
     * onDestroy clears them.
     */
    private static ArrayList<SparseArray<String>> selectedTrackers = new ArrayList<>();
    private static ArrayList<SparseArray<String>> knownTrackers = new ArrayList<>();
    private static ArrayList<SparseArray<String>> reportedTrackers = new ArrayList<>();
    /**
     * Guards requestSuggestWordsTask so that repeated scroll callbacks on the last page start only
     * one load at a time; the load callback resets it.
     */
    private boolean isLoadingMore = false;
    /**
     * Static so the fragment's click handlers can advance to the next page.
     */
    private static ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Static because the static saveSelectedWordsAsync shows and hides it.
     */
    private static ProgressBar progressBar;
    private LinearLayout layoutCurrentTopics;
    private TextView currentTopicsTitle;
    private TextView tvCurrentTopics;
    /**
     * Target number of words to select, also used to size each load request; a value of 0 or less
     * is replaced by the daily word count from Shared.
     */
    private static int selectableCount = 0;
    /**
     * Keys into each tracker SparseArray.
     */
    private static final int TRACKER_WORD = 1;
    private static final int TRACKER_PHONETIC = 2;
    private static final int TRACKER_TRANSLATION = 3;
    private static final int TRACKER_PRONUNCIATION = 4;
    private Shared shared;
    /**
     * True when the stored plan value equals -10; pages then hide the show-more button, which is
     * the only way to reach the report button for an unreported word.
     */
    private static boolean isTrialPlan;
    /**
     * Read by pending MediaPlayer prepare callbacks, which may fire after the activity is gone and
     * must then release their player rather than store it.
     */
    private static boolean isActivityDestroyed = false;
    /**
     * Prepared players and their speech buttons, keyed by page index. A page counts as playable in
     * onPageSelected only when both maps hold an entry for it.
     */
    private static SparseArray<MediaPlayer> mediaPlayerMap = new SparseArray<>();
    private static SparseArray<ImageButton> speechButtonMap = new SparseArray<>();
    /**
     * Index of the page last selected; a page whose player finishes preparing while it is current
     * plays once automatically.
     */
    private static int currentWordSuggestionIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Page fragments are not restored: the suggestions they index are reloaded below, so a
        // restored page would look up a word that is not there yet.
        super.onCreate(null);
        setContentView(R.layout.activity_select_words);

        context = this;
        shared = new Shared(context);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        updateTitle(context);

        progressBar = findViewById(R.id.progress_bar);
        layoutCurrentTopics = findViewById(R.id.layout_current_topics);
        currentTopicsTitle = findViewById(R.id.current_topics_title);
        tvCurrentTopics = findViewById(R.id.tv_current_topics);

        // Suggestions from an earlier run are dropped because pages are rebuilt from the new load.
        // The selected, known and reported lists are kept here and only cleared in onDestroy or on
        // save error.
        suggestedTrackers.clear();
        mediaPlayerMap.clear();
        speechButtonMap.clear();

        int upgradedPlan = shared.getUpgradedPlan();
        // Read once here and applied to every page built afterwards.
        isTrialPlan = (upgradedPlan == -10);
        isActivityDestroyed = false;
        currentWordSuggestionIndex = 0;

        // Only fills the count when nothing set it yet, so a value set earlier through
        // setSelectableCount survives until onDestroy resets it.
        if (selectableCount == 0) {
            SelectWordsActivity.setSelectableCount(context, -1);
        }
        // API 21 and later can tint the spinner directly; older versions get a color filter on a
        // mutated copy of the drawable, so other progress bars sharing that drawable stay
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        }
        else {
            Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            progressBar.setIndeterminateDrawable(drawable);
        }

        // Starts the first suggestion load and builds the pager; the topics summary loads on its
        // own background task in parallel.
        setupViewPager();
        setupClickEventToSelectTopics();
        renderCurrentTopicsAsync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.wtf("activity_life", "destroy");

        // release all resources held by mediaPlayerMap
        for (int i = 0; i < mediaPlayerMap.size(); i++) {
            int key = mediaPlayerMap.keyAt(i);
            MediaPlayer mediaPlayer = mediaPlayerMap.get(key);
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }

        // clear tracker lists
        selectedTrackers.clear();
        knownTrackers.clear();
        reportedTrackers.clear();
        // Passing -1 resets the target to the daily word count for the next time the screen opens.
        SelectWordsActivity.setSelectableCount(context, -1);

        isActivityDestroyed = true;
    }

    private void setupViewPager() {
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Called before the adapter is attached, so the pager starts with zero pages; the callback
        // later appends words and notifies the adapter.
        requestSuggestWordsTask();
        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        // Side padding with clipToPadding off lets the neighbouring pages show at the edges.
        mViewPager.setClipToPadding(false);
        mViewPager.setPadding(Util.dpToPx(context, 32), 0, Util.dpToPx(context, 32), 0);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // detect paging ended
                if (v == 0) {
                    // detect last page paged
                    if (i == (mSectionsPagerAdapter.getCount() - 1)) {
                        Log.wtf("page_pos_scrolled", i + " : " + v + " : " + suggestedTrackers.size() + " : " + mSectionsPagerAdapter.getCount());
                        // request new words
                        requestSuggestWordsTask();
                    }
                    else {
                        Log.i("page_pos_scrolled", i + " : " + v);
                    }
                }
            }

            @Override
            public void onPageSelected(int i) {
                // update index of current page selected
                currentWordSuggestionIndex = i;
                // implement a queue of MediaPlayer resources
                int min = i - 3;
                int max = i + 3;
                int left = Math.max(0, min);
                // Capped by the list size, so right may equal the size; the map lookups then just
                // return null for that index.
                int right = Math.min(suggestedTrackers.size(), max);
                Log.i("BEG", "=============================");
                Log.i("POS", "" + i);
                // release resources of mediaPlayers that are out of beyond threshold
                // activate speech of current fragment if it's enabled
                for (int j = left; j <= right; j++) {
                    MediaPlayer mediaPlayer = mediaPlayerMap.get(j);
                    ImageButton speechButton = speechButtonMap.get(j);
                    // A page whose player has not finished preparing is skipped; it plays itself
                    // in onPrepared if it is still current then.
                    if (mediaPlayer != null && speechButton != null) {
                        if (j > min && j < max) {
                            if (j == i) {
                                // activate speech of current page
                                speechButton.callOnClick();
                            }
                        }
                        else {
                            // release the resources
                            mediaPlayerMap.delete(j);
                            mediaPlayer.release();
                        }
                    }
                    Log.i("MEP", j + " " + mediaPlayerMap.get(j));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void setupClickEventToSelectTopics() {
        View.OnClickListener onTopicsClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SelectTopicsActivity.class);
                // Tells SelectTopicsActivity which screen to go to afterwards.
                intent.putExtra("nextActivity", "SelectWords");
                startActivity(intent);
            }
        };
        layoutCurrentTopics.setOnClickListener(onTopicsClick);
    }

    private void renderCurrentTopicsAsync() {
        AsyncTask<Void, Void, ArrayList<String>> asyncTask = new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... voids) {
                // Runs off the main thread: looks up the saved topic ids in the topic table and
                // returns a display name for each row found.
                final ArrayList<String> topicNames = new ArrayList<>();
                ArrayList<Integer> topicIds = shared.getTopicIds();
                String[] params = new String[topicIds.size()];
                String topicIdsPlaceHolder = "";
                String _id = "_id";
                String columnName = "name";
                String columnTranslations = "translations";
                String selectFrom = "topic";

                // Builds one placeholder per id so the ids are bound as parameters; three ids give
                // "?,?,?" and a params array of their string forms.
                for (int i = 0; i < topicIds.size(); i++) {
                    params[i] = topicIds.get(i).toString();
                    if (topicIdsPlaceHolder.length() > 0) {
                        topicIdsPlaceHolder += ",";
                    }
                    topicIdsPlaceHolder += "?";
                }

                DataDbHelper dataDbHelper = new DataDbHelper(context);
                SQLiteDatabase db = dataDbHelper.getReadableDatabase();

                String selectCurrentTopicsQuery = "SELECT " + columnName + ", " + columnTranslations + " " +
                        "FROM " + selectFrom + " WHERE " + _id + " IN (" + topicIdsPlaceHolder + ")";

                Cursor topicsCursor = db.rawQuery(selectCurrentTopicsQuery, params);
                if (topicsCursor != null) {
                    if (topicsCursor.moveToFirst()) {
                        do {
                            String name = topicsCursor.getString(topicsCursor.getColumnIndexOrThrow(columnName));
                            String translations = topicsCursor.getString(topicsCursor.getColumnIndexOrThrow(columnTranslations));
                            String translation = null;
                            // The translations column holds JSON keyed by language code; when it
                            // cannot be parsed or lacks the user's native language code, getString
                            // throws and the stored name is used instead.
                            try {
                                JSONObject translationsJson = new JSONObject(translations);
                                String nativeLangCode = shared.getNativeLanguageCode();
                                translation = translationsJson.getString(nativeLangCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // render the value with translation
                            if (translation != null) {
                                name = translation;
                            }
                            topicNames.add(name);
                        } while (topicsCursor.moveToNext());
                    }
                    topicsCursor.close();
                }
                // The database was opened only for this query, so it is closed here after the
                // cursor.
                db.close();

                return topicNames;
            }

            @Override
            protected void onPostExecute(ArrayList<String> topicNames) {
                super.onPostExecute(topicNames);
                layoutCurrentTopics.setVisibility(View.VISIBLE);
                if (topicNames.size() == 0) {
                    currentTopicsTitle.setText(getResources().getString(R.string.no_topics_selected));
                }
                else {
                    String titleTemplate = getResources().getString(R.string.title_current_topics);
                    // The template receives the number of names found, which can be fewer than the
                    // saved ids if some ids have no row.
                    String title = String.format(Locale.getDefault(), titleTemplate, topicNames.size());
                    currentTopicsTitle.setText(title);
                    String topicNamesString = "";
                    for (String name : topicNames) {
                        if (topicNamesString.length() > 0) {
                            topicNamesString += ", ";
                        }
                        topicNamesString += name;
                    }
                    tvCurrentTopics.setText(topicNamesString);
                    tvCurrentTopics.setVisibility(View.VISIBLE);
                }
            }
        };

        asyncTask.execute();
    }

    /**
     * Static so the fragment can refresh the title after each choice. The template is filled with
     * the number of selected words first, then the selectable count.
     */
    private static void updateTitle(AppCompatActivity context) {
        String title_template = context.getResources().getString(R.string.title_activity_select_words);
        String title = String.format(Locale.getDefault(), title_template, selectedTrackers.size(), selectableCount);
        context.setTitle(title);
    }

    /**
     * Loads the next batch of suggestions and appends it to the pager. Only one load runs at a
     * time; calls made while a load is running return without queueing.
     */
    private void requestSuggestWordsTask() {
        if (isLoadingMore) {
            return;
        }
        isLoadingMore = true;
        progressBar.setVisibility(View.VISIBLE);
        Log.i("page_pos_loading", "start...");
        int selectableCount = SelectWordsActivity.getSelectableCount();
        // Asks for twice the selectable count per batch; a target of 10 requests 20 words.
        int numberOfWords = selectableCount * 2;
        ArrayList<Integer> topicIds = shared.getTopicIds();
        SuggestWordsTask.Callback suggestWordTaskCallback = new SuggestWordsTask.Callback() {
            @Override
            public void onLoaded(ArrayList<SparseArray<String>> trackers) {
                // An empty batch adds no pages, but the loading flag is still cleared so reaching
                // the last page again retries.
                if (trackers.size() > 0) {
                    suggestedTrackers.addAll(trackers);
                    mSectionsPagerAdapter.notifyDataSetChanged();
                }
                isLoadingMore = false;
                progressBar.setVisibility(View.GONE);
                Log.i("page_pos_loading", "done: " + trackers.size());
            }
        };
        // The task gets a snapshot of the words already suggested, so appends made by the callback
        // cannot change the list while the task runs.
        ArrayList<SparseArray<String>> trackersCopy = new ArrayList<>(suggestedTrackers);
        SuggestWordsTask asyncTask = new SuggestWordsTask(context, topicIds, numberOfWords, trackersCopy, suggestWordTaskCallback);
        asyncTask.execute();
    }

    /**
     * Any value of 0 or less means "use the daily word count from Shared"; a positive value is
     * stored as given.
     */
    public static void setSelectableCount(Context context, int selectableCount) {
        if (selectableCount <= 0) {
            SelectWordsActivity.selectableCount = new Shared(context).getDailyNumWords();
        }
        else {
            SelectWordsActivity.selectableCount = selectableCount;
        }
    }

    public static int getSelectableCount() {
        return SelectWordsActivity.selectableCount;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_words, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The save action stores the current choices and leaves the screen, or simply leaves when
        // nothing was chosen.
        if (id == R.id.action_save) {
            saveSelectedWordsAsync(context);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Prevents a second save while one is running, for example when the automatic save on the last
     * selection and the menu save overlap.
     */
    private static boolean savingWords = false;
    /**
     * Static so a fragment can trigger the save with its host activity. Both success and error end
     * by opening MainActivity and finishing this screen.
     */
    private static void saveSelectedWordsAsync(final AppCompatActivity context) {
        if (savingWords) {
            return;
        }
        // With no choices in any list there is nothing to save, so it returns to MainActivity at
        // once without starting the task or setting savingWords.
        if (selectedTrackers.size() == 0 && knownTrackers.size() == 0 && reportedTrackers.size() == 0) {
            Intent intent = new Intent(context, MainActivity.class);
            context.startActivity(intent);
            context.finish();
            return;
        }
        SaveMyWordsTask.Callback taskCallback = new SaveMyWordsTask.Callback() {
            @Override
            public void onSaved() {
                savingWords = false;
                progressBar.setVisibility(View.GONE);
                // back to main page
                Intent intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
                context.finish();
            }

            @Override
            public void onError() {
                savingWords = false;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, context.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                // On error the choices are dropped, so they do not carry over to the next time the
                // screen opens.
                selectedTrackers.clear();
                knownTrackers.clear();
                reportedTrackers.clear();
                // back to main page
                Intent intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
                context.finish();
            }
        };
        // The task receives copies, so later taps on pages cannot change what is being saved.
        ArrayList<SparseArray<String>> selectedTrackersCopy = new ArrayList<>(selectedTrackers);
        ArrayList<SparseArray<String>> knownTrackersCopy = new ArrayList<>(knownTrackers);
        ArrayList<SparseArray<String>> reportedTrackersCopy = new ArrayList<>(reportedTrackers);
        savingWords = true;
        progressBar.setVisibility(View.VISIBLE);
        SaveMyWordsTask asyncTask = new SaveMyWordsTask(context, selectedTrackersCopy, knownTrackersCopy, reportedTrackersCopy, taskCallback);
        asyncTask.execute();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Bundle key for the page index; the index is the only state a page carries, and
         * everything else is read from the static lists.
         */
        private static final String FRAGMENT_INDEX = "fragment_index";
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given page index.
         */
        public static PlaceholderFragment newInstance(int fragmentIndex) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(FRAGMENT_INDEX, fragmentIndex);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final String selectText  = getResources().getString(R.string.action_select);
            final String deselectText = getResources().getString(R.string.action_deselect);
            final String knownText = getResources().getString(R.string.action_known);
            final String unknownText = getResources().getString(R.string.action_unknown);
            final String reportText  = getResources().getString(R.string.report_wrong_translation);
            final String cancelReportText = getResources().getString(R.string.cancel_report);

            final View rootView = inflater.inflate(R.layout.fragment_select_word, container, false);
            final TextView tvWord = rootView.findViewById(R.id.tv_word);
            final TextView tvPhonetic = rootView.findViewById(R.id.tv_phonetic);
            final TextView tvTranslation = rootView.findViewById(R.id.tv_translation);
            final Button btnSelect = rootView.findViewById(R.id.btn_select);
            final Button btnKnown = rootView.findViewById(R.id.btn_known);
            final Button btnReport = rootView.findViewById(R.id.btn_report);
            final ImageButton btnSpeech = rootView.findViewById(R.id.btn_speech);
            final ImageButton btnShowMore = rootView.findViewById(R.id.btn_show_more);
            final ImageView imgStatus = rootView.findViewById(R.id.img_status);

            btnSelect.setText(selectText);
            btnKnown.setText(knownText);
            btnReport.setText(reportText);

            // hide 'show more' button if user in trial plan
            if (isTrialPlan) {
                btnShowMore.setVisibility(View.GONE);
            }

            Bundle arguments = getArguments();
            // get the corresponding fragment id
            final int fragmentIndex = arguments.getInt(FRAGMENT_INDEX);
            // Fetched by index each time the view is built, so this page works with the same
            // tracker instance stored in the selection lists.
            final SparseArray<String> suggestedTracker = suggestedTrackers.get(fragmentIndex);
            String word = suggestedTracker.get(TRACKER_WORD);
            String phonetic = suggestedTracker.get(TRACKER_PHONETIC);
            String translation = suggestedTracker.get(TRACKER_TRANSLATION);
            final String pronunciation = suggestedTracker.get(TRACKER_PRONUNCIATION);

            tvWord.setText(word);
            tvPhonetic.setText(phonetic);
            tvTranslation.setText(translation);

            // create an instance of MediaPlayer and prepare the listener to play
            // only when it's ready
            // and if network is available
            if (Util.getIsNetworkAvailable(getContext())) {
                final MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // release the media player as soon as the resource prepared if activity closed
                        // or if the page's view it was made for is gone
                        if (isActivityDestroyed || getView() != rootView) {
                            mediaPlayer.release();
                            return;
                        }
                        // add mediaPlayer to sparse array, releasing the player of this page's
                        // earlier view
                        MediaPlayer earlierPlayer = mediaPlayerMap.get(fragmentIndex);
                        if (earlierPlayer != null) {
                            earlierPlayer.release();
                        }
                        mediaPlayerMap.put(fragmentIndex, mediaPlayer);
                        // play if the paged fragment is current and auto-play it once
                        if (currentWordSuggestionIndex == fragmentIndex) {
                            btnSpeech.callOnClick();
                        }
                        btnSpeech.setEnabled(true);  // ready to play
                        btnSpeech.setSelected(true);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                        btnSpeech.setEnabled(false);
                        btnSpeech.setSelected(false);
                        return false;
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        btnSpeech.setActivated(false);
                    }
                });
                try {
                    // If setDataSource throws, prepareAsync is never called, so onPrepared never
                    // fires and the button keeps the disabled state set just below.
                    String uri = Util.getWordPronUri(getContext(), word, pronunciation);
                    mediaPlayer.setDataSource(uri);
                    // prepare async to not block main thread; a player without a source is left
                    // unprepared and its button stays disabled
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // set button not ready to play
                btnSpeech.setEnabled(false);
                btnSpeech.setSelected(true);

                // when button clicked
                btnSpeech.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores taps while the clip is already playing instead of restarting it.
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                            btnSpeech.setActivated(true);
                        }
                    }
                });
                // Registered at once, but onPageSelected only uses it once the prepared player is
                // also in mediaPlayerMap.
                speechButtonMap.put(fragmentIndex, btnSpeech);
            }
            else {
                btnSpeech.setEnabled(false);
                btnSpeech.setSelected(false);
            }

            // Restores the page's state when its view is rebuilt; the click handlers keep a
            // tracker in at most one list, so at most one of these three blocks applies.
            if (selectedTrackers.contains(suggestedTracker)) {
                btnSelect.setText(deselectText);
                btnKnown.setText(knownText);
                btnReport.setText(reportText);
                imgStatus.setImageResource(R.drawable.ic_word_selected);
            }
            if (knownTrackers.contains(suggestedTracker)) {
                btnSelect.setText(selectText);
                btnKnown.setText(unknownText);
                btnReport.setText(reportText);
                imgStatus.setImageResource(R.drawable.ic_word_known);
            }
            // A reported word shows only the report button, now offering to cancel, and hides
            // select, known and show-more.
            if (reportedTrackers.contains(suggestedTracker)) {
                btnSelect.setText(selectText);
                btnKnown.setText(knownText);
                btnReport.setText(cancelReportText);
                btnReport.setVisibility(View.VISIBLE);
                btnSelect.setVisibility(View.GONE);
                btnKnown.setVisibility(View.GONE);
                btnShowMore.setVisibility(View.GONE);
                imgStatus.setImageResource(R.drawable.ic_word_error);
            }

            // disabled select button if word, phonetic or translation of this tracker
            // dupplicated with selected tracker
            btnSelect.setEnabled(true);
            // compare to all selected trackers
            for (SparseArray<String> selectedTracker : selectedTrackers) {
                if (selectedTracker != suggestedTracker) {
                    boolean wordDupplicated = selectedTracker.get(TRACKER_WORD)
                            .equalsIgnoreCase(suggestedTracker.get(TRACKER_WORD));
                    boolean phoneticDupplicated = selectedTracker.get(TRACKER_PHONETIC)
                            .equalsIgnoreCase(suggestedTracker.get(TRACKER_PHONETIC));
                    boolean translationDupplicated = selectedTracker.get(TRACKER_TRANSLATION)
                            .equalsIgnoreCase(suggestedTracker.get(TRACKER_TRANSLATION));
                    if (wordDupplicated || phoneticDupplicated || translationDupplicated) {
                        // disable select button for current suggested tracker if dupplicated
                        btnSelect.setEnabled(false);
                        break;
                    }
                }
            }

            // set event listeners
            btnSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping again on a selected word removes it; otherwise it is added and taken
                    // out of the known and reported lists so the three stay disjoint.
                    if (selectedTrackers.contains(suggestedTracker)) {
                        selectedTrackers.remove(suggestedTracker);
                        btnSelect.setText(selectText);
                        imgStatus.setImageResource(0);
                    }
                    else {
                        selectedTrackers.add(suggestedTracker);
                        knownTrackers.remove(suggestedTracker);
                        reportedTrackers.remove(suggestedTracker);
                        btnSelect.setText(deselectText);
                        btnKnown.setText(knownText);
                        btnReport.setText(reportText);
                        imgStatus.setImageResource(R.drawable.ic_word_selected);
                        // Under the target it moves to the next page after 200 ms; reaching the
                        // target saves at once. With a target of 5, the fifth selection gives size
                        // 5, which is not less than 5, so the save starts.
                        if (selectedTrackers.size() < SelectWordsActivity.getSelectableCount()) {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mViewPager.setCurrentItem(fragmentIndex + 1);
                                }
                            }, 200);
                        }
                        else {
                            // disabled all buttons and save words if user already selected
                            // enough words
                            btnSelect.setEnabled(false);
                            btnKnown.setEnabled(false);
                            btnReport.setEnabled(false);
                            saveSelectedWordsAsync((AppCompatActivity) getContext());
                        }
                    }
                    // Refreshes the selected count shown in the title after every change.
                    updateTitle((AppCompatActivity) getContext());
                }
            });
            btnKnown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the known mark, removing the tracker from the other two lists when
                    // marking it known, then advances one page after 200 ms.
                    if (knownTrackers.contains(suggestedTracker)) {
                        knownTrackers.remove(suggestedTracker);
                        btnKnown.setText(knownText);
                        imgStatus.setImageResource(0);
                    }
                    else {
                        knownTrackers.add(suggestedTracker);
                        selectedTrackers.remove(suggestedTracker);
                        reportedTrackers.remove(suggestedTracker);
                        btnKnown.setText(unknownText);
                        btnSelect.setText(selectText);
                        btnReport.setText(reportText);
                        imgStatus.setImageResource(R.drawable.ic_word_known);
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mViewPager.setCurrentItem(fragmentIndex + 1);
                            }
                        }, 200);
                    }
                    updateTitle((AppCompatActivity) getContext());
                }
            });
            btnReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling a report clears the mark and, after 200 ms, swaps back to the
                    // select and known buttons with show-more reset to inactive.
                    if (reportedTrackers.contains(suggestedTracker)) {
                        reportedTrackers.remove(suggestedTracker);
                        btnReport.setText(reportText);
                        imgStatus.setImageResource(0);
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btnReport.setVisibility(View.GONE);

                                btnSelect.setVisibility(View.VISIBLE);
                                btnKnown.setVisibility(View.VISIBLE);
                                btnShowMore.setVisibility(View.VISIBLE);
                                btnShowMore.setActivated(false);
                            }
                        }, 200);
                    }
                    else {
                        // Reporting removes the tracker from the other two lists; the report
                        // button stays visible with its cancel text while show-more is hidden,
                        // then the page advances after 200 ms.
                        reportedTrackers.add(suggestedTracker);
                        selectedTrackers.remove(suggestedTracker);
                        knownTrackers.remove(suggestedTracker);
                        btnReport.setText(cancelReportText);
                        btnSelect.setText(selectText);
                        btnKnown.setText(knownText);

                        btnShowMore.setVisibility(View.GONE);
                        imgStatus.setImageResource(R.drawable.ic_word_error);
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mViewPager.setCurrentItem(fragmentIndex + 1);
                            }
                        }, 200);
                    }
                    updateTitle((AppCompatActivity) getContext());
                }
            });
            btnShowMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show-more toggles between the report button alone and the select and known
                    // buttons; its activated state records which of the two is showing.
                    if (btnShowMore.isActivated()) {
                        // toggle deactivated
                        btnShowMore.setActivated(false);
                        // need to hide report button
                        btnReport.setVisibility(View.GONE);

                        // and need to show select and know buttons
                        btnSelect.setVisibility(View.VISIBLE);
                        btnKnown.setVisibility(View.VISIBLE);
                    }
                    else {
                        // toggle activated
                        btnShowMore.setActivated(true);
                        // need to show report button
                        btnReport.setVisibility(View.VISIBLE);

                        // and need to hide select and know buttons
                        btnSelect.setVisibility(View.GONE);
                        btnKnown.setVisibility(View.GONE);
                    }
                }
            });
            return rootView;
        }
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the suggested words.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Non-static so it can read suggestedTrackers through the activity; the page count follows
         * that list, so each load needs notifyDataSetChanged to show new pages.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return suggestedTrackers.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The page title is the word itself, read from the same index as the page content.
            SparseArray<String> tracker = suggestedTrackers.get(position);
            return tracker.get(TRACKER_WORD);
        }
    }
}
