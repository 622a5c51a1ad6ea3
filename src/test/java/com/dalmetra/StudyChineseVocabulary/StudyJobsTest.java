/*
 * Drives word selection, practice and tests through their screens and checks the rows they leave
 * in the my_word table of OpenDbHelper's database and the changes queued in the sync JSON of
 * Shared. Screens are opened with open, which records each ActivityController and first destroys
 * finished ones, so lifecycle calls reach the app as on a device; next opens the last started
 * intent and controller later finds a screen's controller for pause, resume or recreate. drill
 * answers practice and test boards by reading private fields such as trackers, soundPool and
 * streamIdMap through ReflectionHelpers and the shadow SoundPool. Time passes only through idle
 * and idleFor on the main looper.
 */
package com.dalmetra.StudyChineseVocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nex3z.flowlayout.FlowLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class StudyJobsTest extends ScreenTest {
    /**
     * Every controller opened by open, in order; open scans it for finished screens and controller
     * looks screens up in it. JUnit makes a new instance per test, so the list starts empty each
     * time.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Test
    public void selectedKnownAndReportedWordsAreSavedAndQueued() throws Exception {
        // A single topic, which shows as "Greetings" in the current-topics title below.
        onboard("en", 8, 1);
        // The minimum plan lowers the daily words to 4, so four cards are handled.
        MainActivity main = useMinimumPlan();
        tap(main, string(R.string.select_words_for_today));
        SelectWordsActivity select = next(main, SelectWordsActivity.class);
        Await.until(() -> card(select, 0) != null);
        assertEquals(string(R.string.title_current_topics, 1), text(select, R.id.current_topics_title));
        assertEquals("Greetings", text(select, R.id.tv_current_topics));

        // The first two cards are selected, the third marked known and the fourth reported after
        // expanding it with show more; the saved flags are then 0, 0, 1 and 2.
        String[] words = new String[4];
        for (int i = 0; i < 4; i++) {
            // A final copy of i for the lambda.
            int page = i;
            Await.until(() -> card(select, page) != null);
            words[i] = ((TextView) card(select, i).findViewById(R.id.tv_word)).getText().toString();
            if (i == 3) card(select, i).findViewById(R.id.btn_show_more).performClick();
            card(select, i).findViewById(i < 2 ? R.id.btn_select : i == 2 ? R.id.btn_known : R.id.btn_report).performClick();
            // Gives the click 200 ms of looper time before the next card is awaited.
            idleFor(200);
        }
        // The title reads 2 of 4: two selected out of the four daily words.
        assertEquals(string(R.string.title_activity_select_words, 2, 4), select.getTitle().toString());
        select.findViewById(R.id.layout_current_topics).performClick();
        // Tapping the topics area starts SelectTopicsActivity; the intent is only checked, not
        // opened.
        assertEquals(SelectTopicsActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        // Saving finishes the screen, which then starts MainActivity.
        shadowOf(select).clickMenuItem(R.id.action_save);
        Await.until(select::isFinishing);
        next(select, MainActivity.class);

        // All four handled words are saved, known and reported ones included.
        assertEquals(4, count("1"));
        for (int i = 0; i < 4; i++)
            assertEquals(1, count("word = ? AND flag = ?", words[i], String.valueOf(new int[]{0, 0, 1, 2}[i])));
        // Each row's flag equals the latest flag queued for sync under its key.
        assertQueued("flag", "1");
    }

    @Test
    public void todaysWordsArePractisedInGroupsThenEarlierWordsAreReviewed() throws Exception {
        // The server is started before any screen opens, so the app talks to it throughout.
        startServer();
        onboard("en", 8, 1, 2);
        MainActivity main = pick(open(MainActivity.class, new Intent(context, MainActivity.class)),
                R.string.select_words_for_today, 8);
        tap(main, string(R.string.practice_today_words));
        // A full practice of the 8 words with every answer right.
        main = drill(next(main, PracticeActivity.class));
        // Each word is practised once, rated easy, scored 3 and timed today, with first and last
        // practice times equal.
        assertEquals(8, count("practiced_count = 1 AND practiced_easy_count = 1 AND last_practiced_score = 3"
                + " AND first_practiced_time = last_practiced_time AND last_practiced_time LIKE ?", today()));
        assertQueued("last_practiced_time", "last_practiced_time LIKE ?", today());

        // A time exactly 48 hours (2 × 86400000 ms) before now, in the app's date-time format.
        String twoDaysAgo = new SimpleDateFormat(Shared.DATETIME_FORMAT, Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        // Backdates four rows; without ORDER BY they are whichever four SQLite returns first.
        new OpenDbHelper(context).getWritableDatabase().execSQL("UPDATE my_word SET first_practiced_time = ?,"
                + " last_practiced_time = ? WHERE _id IN (SELECT _id FROM my_word LIMIT 4)", new Object[]{twoDaysAgo, twoDaysAgo});
        // Lowers the daily words to 2, so tomorrow's pick takes two words.
        shared.setDailyNumWords(2);
        main = open(MainActivity.class, new Intent(context, MainActivity.class));
        tap(main, string(R.string.quick_test));
        // The quick test runs to its end, then two words are picked for tomorrow.
        main = pick(drill(next(main, TestActivity.class)), R.string.select_words_for_tomorrow, 2);
        tap(main, string(R.string.review_nth_of_all, 1, 1));
        drill(next(main, PracticeActivity.class));
        // Two rows were practised again today, and their earlier last time moved into
        // last_second_practiced_time.
        assertEquals(2, count("practiced_count = 2 AND last_second_practiced_time = ? AND last_practiced_time LIKE ?",
                twoDaysAgo, today()));
        assertQueued("last_practiced_time", "last_practiced_time LIKE ?", today());
    }

    @Test
    public void quickAndRandomTestsPassThroughTheRewardAdOnTheMinimumPlan() throws Exception {
        startServer();
        onboard("en", 8, 1, 2);
        // Four words, the minimum plan's daily count.
        MainActivity main = pick(useMinimumPlan(), R.string.select_words_for_today, 4);
        tap(main, string(R.string.practice_today_words));
        main = drill(next(main, PracticeActivity.class));

        tap(main, string(R.string.quick_test));
        // On the minimum plan the quick test is reached only through RewardActivity's ad.
        TestActivity quick = watchAd(next(main, RewardActivity.class));
        // Answers every question but does not press Continue yet.
        drill(quick, new ArrayList<String>(), new ArrayList<String>(), Integer.MAX_VALUE);
        // Pausing and resuming the ended test and letting 5 s pass must leave its Continue button
        // usable.
        controller(quick).pause().resume();
        idleFor(5000);
        main = end(quick);
        // %<d reuses the previous argument, so format(tested, 1) gives tested_count = 1 AND
        // tested_pass_count = 1.
        String tested = "tested_count = %d AND tested_pass_count = %<d AND last_tested_score = 2 AND last_tested_time LIKE ?";
        assertEquals(4, count(String.format(tested, 1), today()));

        // Picks four more words for tomorrow before the random test.
        main = pick(main, R.string.select_words_for_tomorrow, 4);
        tap(main, string(R.string.random_test));
        drill(watchAd(next(main, RewardActivity.class)));
        // The random test tested the same four rows a second time, each passing again with score
        // 2.
        assertEquals(4, count(String.format(tested, 2) + " AND last_second_tested_score = 2", today()));
        // Every tested row's last test time is the latest one queued for sync.
        assertQueued("last_tested_time", "tested_count > 0");
    }

    @Test
    public void selectWordsPagesSurviveARotationAndReleaseTheirPlayers() throws Exception {
        onboard("en", 8, 1);
        // Records every MediaPlayer the screens create.
        List<MediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        // Each source takes 5000 ms to prepare, so players are still preparing while the pages
        // change.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 5000));
        MainActivity main = open(MainActivity.class, new Intent(context, MainActivity.class));
        tap(main, string(R.string.select_words_for_today));
        SelectWordsActivity select = next(main, SelectWordsActivity.class);
        Await.until(() -> card(select, 0) != null);
        ViewPager pager = select.findViewById(R.id.container);
        // Moves forward to page 3 and back to 1 without smooth scrolling, creating and leaving
        // cards' players.
        for (int page : new int[]{1, 2, 3, 2, 1}) {
            pager.setCurrentItem(page, false);
            idleFor(200);
        }
        // 6000 ms passes the 5000 ms preparation, so pending players complete.
        idleFor(6000);
        // The screen's static map of live players by page.
        SparseArray<MediaPlayer> players = ReflectionHelpers.getStaticField(SelectWordsActivity.class, "mediaPlayerMap");
        // Each created player is either still in the map or released to END; none is left alive
        // outside the map.
        for (MediaPlayer player : created)
            assertTrue(players.indexOfValue(player) >= 0 || shadowOf(player).getState() == ShadowMediaPlayer.State.END);

        // Every word's pronunciation source is set to fail with an IOException for players created
        // after this.
        Cursor words = new DataDbHelper(context).getReadableDatabase().rawQuery("SELECT word, pronunciation FROM word", null);
        while (words.moveToNext())
            ShadowMediaPlayer.addException(DataSource.toDataSource(Util.getWordPronUri(context, words.getString(0), words.getString(1))),
                    new IOException("unreachable"));
        words.close();
        // Recreating the screen stands for a rotation; its first card builds a new player that
        // fails to load.
        SelectWordsActivity rotated = controller(select).recreate().get();
        Await.until(() -> card(rotated, 0) != null);
        // A failed pronunciation leaves the speech button disabled.
        assertFalse(card(rotated, 0).findViewById(R.id.btn_speech).isEnabled());
    }

    @Test
    public void aRePractisePassAsksEachOfItsWordsBeforeTheNextExercise() throws Exception {
        startServer();
        onboard("en", 4, 1);
        // Puts fixed orders under these keys in PracticeActivity's static map, removed in finally
        // because a static map outlives the test.
        Map<String, ArrayList<Integer>> orders = ReflectionHelpers.getStaticField(PracticeActivity.class, "shuffledTrackerIndexesHolder");
        orders.put("[0, 1, 2].1", new ArrayList<>(Arrays.asList(0, 1, 2)));
        orders.put("[1, 2].1", new ArrayList<>(Arrays.asList(2, 1)));
        try {
            PracticeActivity practice = practise(saveWords(4, 0));
            List<String> asked = new ArrayList<>();
            // T0, T1, T2 and L3 are each answered wrongly the first time; the questions from index
            // 12 on must be exactly these four, asked again in that order.
            drill(practice, new ArrayList<>(Arrays.asList("T0", "T1", "T2", "L3")), asked, Integer.MAX_VALUE);
            assertEquals(Arrays.asList("T0", "T1", "T2", "L3"), asked.subList(12, asked.size()));
        } finally {
            orders.remove("[0, 1, 2].1");
            orders.remove("[1, 2].1");
        }
    }

    @Test
    public void leavingAPractiseWhileItsNextBoardWaitsDrawsNoMoreBoards() throws Exception {
        startServer();
        onboard("en", 4, 1);
        // Answers five questions and stops right after the fifth, which must be a listening one.
        PracticeActivity practice = practise(saveWords(4, 0));
        List<String> asked = new ArrayList<>();
        drill(practice, new ArrayList<String>(), asked, 5);
        assertTrue(asked.get(4).startsWith("L"));
        // Destroys the practice while its next board is pending; the 3 s that follow must pass
        // without an exception.
        controller(practice).pause().stop().destroy();
        idleFor(3000);
    }

    @Test
    public void anEntranceTestNeedsAWordForEachOption() throws Exception {
        onboard("en", 4, 1);
        // Only three words for an entrance test, too few for its options, so the screen shows
        // something_went_wrong.
        TestActivity test = start(TestActivity.class, new Intent(context, TestActivity.class)
                .putExtra("test_type", TestActivity.TYPE_ENTRANCE).putExtra("trackers", saveWords(3, 0)));
        assertTrue(texts(test).contains(string(R.string.something_went_wrong)));
    }

    /** Opens a practice of the given words with no supporters. */
    private PracticeActivity practise(ArrayList<SparseArray<String>> words) {
        // trackers are the practised words; supporters is empty.
        return open(PracticeActivity.class, new Intent(context, PracticeActivity.class)
                .putExtra("trackers", words).putExtra("supporters", new ArrayList<SparseArray<String>>()));
    }

    /**
     * Watching the ad leads straight to the test.
     */
    private TestActivity watchAd(RewardActivity reward) throws Exception {
        tap(reward, string(R.string.action_watch_ad));
        return next(reward, TestActivity.class);
    }

    /** Switches the trialling user to the free minimum plan through the upgrade screens. */
    private MainActivity useMinimumPlan() throws Exception {
        // Goes through identity, upgrade and all options to choose the minimum plan.
        MainActivity main = open(MainActivity.class, new Intent(context, MainActivity.class));
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_identity);
        UpgradeActivity upgrade = next(main, UpgradeActivity.class);
        upgrade.findViewById(R.id.tv_all_options).performClick();
        UpgradeOptionsActivity options = next(upgrade, UpgradeOptionsActivity.class);
        options.findViewById(R.id.layout_minimum).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Shared.PLAN_MINIMUM, shared.getUpgradedPlan());
        assertEquals(4, shared.getDailyNumWords());
        // Reopens the main screen so it shows the board for the new plan.
        return open(MainActivity.class, new Intent(context, MainActivity.class));
    }

    /** Taps a board's select-words button and selects the first n suggested words, which saves them. */
    private MainActivity pick(MainActivity main, int board, int n) throws Exception {
        // board is the string id of the select-words button to tap, today's or tomorrow's.
        tap(main, string(board));
        SelectWordsActivity select = next(main, SelectWordsActivity.class);
        for (int i = 0; i < n; i++) {
            int page = i;
            Await.until(() -> card(select, page) != null);
            card(select, i).findViewById(R.id.btn_select).performClick();
            idleFor(200);
        }
        // Selecting the n-th word finishes the screen by itself, which then starts MainActivity.
        Await.until(select::isFinishing);
        return next(select, MainActivity.class);
    }

    private static View card(SelectWordsActivity select, int page) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; the
        // fragment or its view is null until the page is created.
        Fragment card = select.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + page);
        return card == null ? null : card.getView();
    }

    /** Runs a practice or test screen to its end answering rightly and continues to the main screen. */
    private MainActivity drill(Activity screen) throws Exception {
        // Answers every question right and has no stopping point.
        drill(screen, new ArrayList<String>(), new ArrayList<String>(), Integer.MAX_VALUE);
        return end(screen);
    }

    private MainActivity end(Activity screen) throws Exception {
        // Continue is enabled once the end board is ready, so it is polled before the click.
        TextView end = find(screen, string(R.string.action_continue));
        Await.until(end::isEnabled);
        end.performClick();
        return next(screen, MainActivity.class);
    }

    /**
     * Runs a practice or test screen up to its end board, or up to its last question: starts each
     * group once its sounds are loaded, matches the pairs and answers each question (a listening
     * one by the sound played), rightly but for the first time each question listed in wrong is
     * asked. A question is its exercise's letter and its word's index: T shows the word, F its
     * translation, L plays it. The questions are added to asked, in order.
     */
    private void drill(Activity screen, List<String> wrong, List<String> asked, int last) throws Exception {
        // The current board is always the container's first child.
        ViewGroup container = screen.findViewById(R.id.main_container);
        // Each word is a SparseArray; question reads key 1 as the shown word and key 3 as its
        // translation.
        List<SparseArray<String>> words = ReflectionHelpers.getField(screen, "trackers");
        // Loops board by board until the end board's Continue appears.
        while (find(screen, string(R.string.action_continue)) == null) {
            ViewGroup board = (ViewGroup) container.getChildAt(0);
            TextView button = find(screen, string(R.string.action_start));
            View options = child(board, RadioGroup.class), pairs = child(board, FlowLayout.class);
            long wait = 1000;
            // A start board waits until its sounds are reported loaded and its button is enabled.
            if (button != null) {
                Await.until(() -> hearSounds(screen) && button.isEnabled());
                button.performClick();
            } else if (pairs != null) {
                for (SparseArray<String> word : words)
                    if (option((ViewGroup) pairs, word.get(1)) != null && option((ViewGroup) pairs, word.get(1)).isEnabled()) {
                        option((ViewGroup) pairs, word.get(1)).performClick();
                        option((ViewGroup) pairs, word.get(3)).performClick();
                    }
            } else {
                assertTrue("no question on " + texts(screen), options != null);
                String question = question(screen, board, words);
                SparseArray<String> word = words.get(Integer.parseInt(question.substring(1)));
                // A T question shows key 1 and is answered with key 3; an F question the reverse;
                // an L question is answered with key 3.
                String right = word.get(question.startsWith("F") ? 1 : 3);
                asked.add(question);
                for (int i = 0; i < ((ViewGroup) options).getChildCount(); i++) {
                    TextView option = (TextView) ((ViewGroup) options).getChildAt(i);
                    // Clicks the right option, or, for a question listed in wrong, the first
                    // option that is not right.
                    if (option.getText().toString().equals(right) != wrong.contains(question)) {
                        option.performClick();
                        break;
                    }
                }
                // Removing the question makes only its first asking wrong; a wrong answer gets
                // 2500 ms instead of 1000.
                if (wrong.remove(question)) wait = 2500;
                // Stops right after the last-th question is answered, before time passes.
                if (asked.size() == last) return;
            }
            // Clears the pool's played paths so the next listening question sees only its own
            // sound.
            if (button == null) pool(screen).clearPlayed();
            idleFor(wait);
        }
    }

    /**
     * A text view matching a word's key 1 gives T, one matching key 3 gives F; otherwise the
     * question is a listening one.
     */
    private static String question(Activity screen, ViewGroup board, List<SparseArray<String>> words) {
        for (int i = 0; i < board.getChildCount(); i++)
            if (board.getChildAt(i) instanceof TextView)
                for (int w = 0; w < words.size(); w++) {
                    String question = ((TextView) board.getChildAt(i)).getText().toString();
                    if (question.equals(words.get(w).get(1))) return "T" + w;
                    if (question.equals(words.get(w).get(3))) return "F" + w;
                }
        // idToPaths maps sound ids to paths; streamIdMap maps word indexes to sound ids, so the
        // played path's sound id is turned back into the word's index.
        SparseArray<String> paths = ReflectionHelpers.getField(pool(screen), "idToPaths");
        SparseIntArray soundIds = ReflectionHelpers.getField(screen, "streamIdMap");
        for (int i = 0; i < paths.size(); i++)
            if (pool(screen).wasPathPlayed(paths.valueAt(i)))
                return "L" + soundIds.keyAt(soundIds.indexOfValue(paths.keyAt(i)));
        // A board with no matching text and no played sound fails the test.
        throw new AssertionError("no sound played for " + texts(screen));
    }

    private static ShadowSoundPool pool(Activity screen) {
        return shadowOf((SoundPool) ReflectionHelpers.getField(screen, "soundPool"));
    }

    /** Reports every downloaded pronunciation as loaded into the screen's sound pool. */
    private static boolean hearSounds(Activity screen) {
        // Marks every path as loaded on each poll and always returns true, so it can run inside an
        // Await condition.
        SparseArray<String> paths = ReflectionHelpers.getField(pool(screen), "idToPaths");
        for (int i = 0; i < paths.size(); i++) pool(screen).notifyPathLoaded(paths.valueAt(i), true);
        return true;
    }

    private static View child(ViewGroup board, Class<?> type) {
        for (int i = 0; i < board.getChildCount(); i++)
            if (type.isInstance(board.getChildAt(i))) return board.getChildAt(i);
        return null;
    }

    private static TextView option(ViewGroup options, String text) {
        for (int i = 0; i < options.getChildCount(); i++)
            if (((TextView) options.getChildAt(i)).getText().toString().equals(text)) return (TextView) options.getChildAt(i);
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The where clause is concatenated into the SQL; only args are bound.
     */
    private int count(String where, String... args) {
        Cursor cursor = new OpenDbHelper(context).getReadableDatabase().rawQuery("SELECT count(*) FROM my_word WHERE " + where, args);
        cursor.moveToFirst();
        return cursor.getInt(0);
    }

    private static String today() {
        // A LIKE pattern for values that begin with today's date in yyyy-MM-dd form.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()) + "%";
    }

    /** Each row's value of the column is the latest queued for sync under the row's key (word, phonetic, translation, language). */
    private void assertQueued(String column, String where, String... args) throws Exception {
        // The sync changes are keyed by time; the TreeSet sorts the keys so later keys overwrite
        // earlier values in the loop.
        JSONObject changes = new JSONObject(shared.getSyncChanges());
        TreeSet<String> times = new TreeSet<>();
        changes.keys().forEachRemaining(times::add);
        Cursor row = new OpenDbHelper(context).getReadableDatabase().rawQuery("SELECT * FROM my_word WHERE " + where, args);
        while (row.moveToNext()) {
            // Builds the row's sync key from columns 1, 2, 4 and 5 of my_word.
            String key = Shared.getMyWordUniqueId(row.getString(1), row.getString(2), row.getString(4), row.getString(5));
            Object value = null;
            for (String time : times) {
                JSONObject words = changes.getJSONObject(time).optJSONObject("word");
                if (words != null && words.has(key) && words.getJSONObject(key).has(column)) value = words.getJSONObject(key).get(column);
            }
            // A column never queued compares against "null", so each selected row needs a queued
            // value.
            assertEquals(key, row.getString(row.getColumnIndexOrThrow(column)), String.valueOf(value));
        }
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts a screen as Android does, first destroying the screens that finished. */
    private <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        // Destroys finished screens first, as Android does before showing the next one.
        for (ActivityController<?> screen : screens)
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        ActivityController<T> screen = Robolectric.buildActivity(activityClass, intent).setup();
        screens.add(screen);
        idle();
        return screen.get();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> controller(T screen) {
        for (ActivityController<?> controller : screens)
            if (controller.get() == screen) return (ActivityController<T>) controller;
        throw new AssertionError("not opened: " + screen);
    }

    private <T extends Activity> T next(Activity from, Class<T> expected) {
        // Consumes the last started intent, checks its class and opens it through open so its
        // controller is kept.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(expected, intent);
    }
}
