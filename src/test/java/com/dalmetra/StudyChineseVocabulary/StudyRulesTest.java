/*
 * Checks the study rules against a real SQLite database and the shared settings. It covers which
 * words the background tasks pick for new practice, random tests, supporters, reviews, suggestions
 * and today's list, and how trial and monthly access expire. It also covers how daily reviews grow
 * and how sync changes are queued, uploaded and downloaded. Each task reports through a callback
 * that fills an AtomicReference, and done() waits until that reference is non-null, so a reused
 * reference must be set back to null before the next run. Rows come from word(), and trackers are
 * SparseArrays read by key 1 word, 2 phonetic, 3 translation and 4 pronunciation. The script tests
 * start MainActivity and compare the board texts it shows.
 */
package com.dalmetra.StudyChineseVocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import store.BillingService;
import stubserver.StubServer;

public class StudyRulesTest extends ScreenTest {
    /**
     * JUnit builds a new instance for each test method, so each test opens its own writable handle
     * at construction, before any method body runs.
     */
    private final SQLiteDatabase db = new OpenDbHelper(context).getWritableDatabase();
    /**
     * Fixed once per instance so every row in a test carries the same timestamps. day() formats
     * with Locale.US, so these strings keep ASCII digits even after a test changes the default
     * locale.
     */
    private final String NOW = day(0), YESTERDAY = day(-1);

    @Test
    public void unpractisedRandomTestAndSupporterWordsAndThePractisedCount() throws Exception {
        // Setting the daily count to 2 caps the not-practised list in this fixture at two words.
        shared.setNativeLanguageCode("en");
        shared.setDailyNumWords(2);
        // Unpractised English rows with flag 0 are 甲, 乙, 丙 and 丁, yet the expected list is exactly
        // 甲 then 丙, so 乙, whose translation repeats 甲's in upper case, must be left out. 戊 is
        // excluded by its flag and 己 by its language.
        word("甲", "one", "en", 0, 0, 0, null, null);
        word("乙", "ONE", "en", 0, 0, 0, null, null);
        word("丙", "three", "en", 0, 0, 0, null, null);
        word("丁", "four", "en", 0, 0, 0, null, null);
        word("戊", "five", "en", 1, 0, 0, null, null);
        word("己", "six", "vi", 0, 0, 0, null, null);
        word("庚", "seven", "en", 0, 1, 1, YESTERDAY, null);
        // A second 庚 row with its own phonetic and translation, inserted without the flag, pass
        // count or last-practised columns. The random test below still expects only one 庚 tracker.
        db.execSQL("INSERT INTO my_word (word, phonetic, pronunciation, translation, language_code, added_time, practiced_count) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{"庚", "gēng", "geng1", "age", "en", NOW, 2});
        word("辛", "eight", "en", 0, 3, 3, NOW, NOW);
        word("壬", "nine", "en", 3, 2, 2, YESTERDAY, null);
        word("癸", "ten", "vi", 0, 2, 2, YESTERDAY, null);

        AtomicReference<ArrayList<SparseArray<String>>> notPractised = new AtomicReference<>();
        new FindNotPracticedTrackersTask(context, db, notPractised::set).execute();
        // The order matters here: 甲 must come before 丙.
        assertEquals(Arrays.asList("甲", "丙"), words(done(notPractised)));
        // Checks that a not-practised tracker fills all four keys from the row that word()
        // inserted.
        assertCarriesAll(notPractised.get().get(1), "丙", "three");

        AtomicReference<ArrayList<SparseArray<String>>> random = new AtomicReference<>();
        new FindRandomTestTrackersTask(context, db, random::set).execute();
        // Compared as a set because the picking is random. The size check proves that the two 庚
        // rows yield a single tracker.
        assertEquals(new HashSet<>(Arrays.asList("庚", "辛")), new HashSet<>(words(done(random))));
        assertEquals(2, random.get().size());
        assertEquals("py-辛", phonetic(random.get(), "辛"));

        AtomicReference<Integer> count = new AtomicReference<>();
        new CountPracticedWordsTask(context, db, count::set).execute();
        // Expected 3 for this fixture, in which 壬 (flag 3) and 癸 (Vietnamese) are also practised.
        assertEquals(3, (int) done(count));

        // The ignored tracker blocks by translation: "EIGHT" at key 3 removes 辛 ("eight") despite
        // the case difference, so with a limit of 5 only 庚 remains.
        SparseArray<String> ignored = new SparseArray<>();
        ignored.put(1, "另");
        ignored.put(3, "EIGHT");
        AtomicReference<ArrayList<SparseArray<String>>> supporters = new AtomicReference<>();
        new FindSupportersTask(context, db, 5, new ArrayList<>(Arrays.asList(ignored)), supporters::set).execute();
        assertEquals(Arrays.asList("庚"), words(done(supporters)));
        // Key 4 holds the pronunciation, which a supporter must carry.
        assertNotNull(supporters.get().get(0).get(4));
        supporters.set(null);
        // With no ignored trackers and a limit of 1, exactly one supporter is expected.
        new FindSupportersTask(context, db, 1, new ArrayList<SparseArray<String>>(), supporters::set).execute();
        assertEquals(1, done(supporters).size());

        // Thirty more practised rows give more than 25 candidates, and the random test is expected
        // to stop at 25.
        for (int i = 0; i < 30; i++) word("字" + i, "word " + i, "en", 0, 1, 1, YESTERDAY, null);
        random.set(null);
        new FindRandomTestTrackersTask(context, db, random::set).execute();
        assertEquals(25, done(random).size());
    }

    @Test
    public void reviewTakesWordsPractisedBeforeTodayUnderTheTargetAndTodayListsTodaysWithTheirTests() throws Exception {
        shared.setNativeLanguageCode("en");
        // 甲 and 丙 were practised before today with few passes, 丁 two days ago, and 乙 has 7 passes
        // out of 8 tries. Limit 10 must return 甲 plus exactly one of 丁 and 丙. The rows practised
        // today, the unpractised row, the flagged row and the Vietnamese row are all excluded.
        word("甲", "one", "en", 0, 2, 6, YESTERDAY, null);
        word("乙", "two", "en", 0, 8, 7, YESTERDAY, null);
        word("丙", "FOUR", "en", 0, 2, 1, YESTERDAY, null);
        word("丁", "four", "en", 0, 1, 0, day(-2), day(-2));
        // 戊 appears twice: tested today as "five", and untested as "FIVE!". Today's list is
        // expected to hold one 戊 with count 1 marked tested.
        word("戊", "five", "en", 0, 1, 1, NOW, NOW);
        word("己", "six", "en", 0, 2, 2, NOW, YESTERDAY);
        word("戊", "FIVE!", "en", 0, 1, 1, NOW, null);
        word("庚", "seven", "en", 0, 0, 0, null, null);
        word("辛", "eight", "en", 1, 1, 1, YESTERDAY, null);
        word("壬", "nine", "vi", 0, 1, 1, YESTERDAY, null);
        // ar-EG formats digits in Arabic-Indic script. Running the tasks under it checks that
        // their date handling still matches rows stored with ASCII digits. The finally block
        // restores the default so later tests keep their locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            reviewAndToday();
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The review and today's lists, taken in a locale whose digits are not ASCII. */
    private void reviewAndToday() throws Exception {
        AtomicReference<ArrayList<SparseArray<String>>> review = new AtomicReference<>();
        new FindReviewTrackersTask(context, db, 10, review::set).execute();
        List<String> reviewed = words(done(review));
        assertEquals(2, reviewed.size());
        // Either 丁 or 丙 is accepted with 甲, so the test does not fix which of those two is picked.
        assertTrue(reviewed.contains("甲") && (reviewed.contains("丁") || reviewed.contains("丙")));
        assertEquals("py-甲", phonetic(review.get(), "甲"));
        review.set(null);
        // A limit of 1 must cut the same candidates down to one tracker.
        new FindReviewTrackersTask(context, db, 1, review::set).execute();
        assertEquals(1, done(review).size());

        AtomicReference<List<?>> today = new AtomicReference<>();
        // The callback packs words, practice counts, tested flags and 己's phonetic into one list,
        // so a single equality check covers all four.
        new FindTodayPracticedTrackersTask(context, db, (trackers, counts, tested) ->
                today.set(Arrays.asList(words(trackers), counts, tested, phonetic(trackers, "己")))).execute();
        // 己 was practised today with 2 tries but last tested yesterday, so its tested flag is
        // expected to be false.
        assertEquals(Arrays.asList(Arrays.asList("戊", "己"), Arrays.asList(1, 2), Arrays.asList(true, false), "py-己"), done(today));
    }

    @Test
    public void suggestionsLeaveOutIgnoredWordsAndMyWordsUpToTheLimit() throws Exception {
        shared.setNativeLanguageCode("en");
        // Three of my words: one English, one Vietnamese and one English that still appears in the
        // expected suggestions.
        db.execSQL("INSERT INTO my_word (word, phonetic, pronunciation, translation, language_code, added_time) VALUES "
                        + "(?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?)", new Object[]{
                "谢谢", "xiè xie", "xie4xie5", "Thank you", "en", NOW,
                "再见", "zài jiàn", "zai4jian4", "goodbye", "vi", NOW,
                "对不起", "duì bu qǐ", "dui4bu5qi3", "apology", "en", NOW});
        // Two ignored trackers, one matching by translation (key 3) and one by phonetic (key 2).
        // The other keys are filler that must match nothing.
        SparseArray<String> byTranslation = new SparseArray<>(), byPhonetic = new SparseArray<>();
        byTranslation.put(1, "x");
        byTranslation.put(2, "x");
        byTranslation.put(3, "HELLO");
        byPhonetic.put(1, "y");
        byPhonetic.put(2, "QǏNG");
        byPhonetic.put(3, "y");
        ArrayList<SparseArray<String>> ignored = new ArrayList<>(Arrays.asList(byTranslation, byPhonetic));
        Set<String> expected = new HashSet<>(Arrays.asList("再见", "对不起", "没关系", "早上好", "晚安"));

        // With a limit of 100, the result must be exactly the five expected words with no
        // duplicates.
        List<String> all = words(suggest(ignored, 100));
        assertEquals(expected, new HashSet<>(all));
        assertEquals(expected.size(), all.size());
        // With a limit of 3, the result must be three distinct words, all taken from the same
        // expected set.
        List<String> limited = words(suggest(ignored, 3));
        assertEquals(3, new HashSet<>(limited).size());
        assertTrue(expected.containsAll(limited));
    }

    @Test
    public void trialLastsItsDaysFromItsStart() throws Exception {
        // Starting MainActivity on a fresh install puts the user on trial access only.
        start(MainActivity.class);
        assertTrue(shared.isTrialAccess());
        assertFalse(shared.isLifetimeAccess() || shared.isPeriodAccess());
        // Nine days after the start leaves 1 day, and ten days leaves 0 and ends the trial, so the
        // trial lasts 10 days.
        shared.setUpgradedTime(day(-9));
        assertEquals(1, shared.getTrialNumDaysRemaining());
        assertTrue(shared.isTrialAccess());
        shared.setUpgradedTime(day(-10));
        assertEquals(0, shared.getTrialNumDaysRemaining());
        assertFalse(shared.isTrialAccess());
    }

    @Test
    public void boughtMonthlyPlanGivesAccessForItsPeriodOnly() throws Exception {
        startServer();
        start(MainActivity.class);
        UpgradeOptionsActivity options = start(UpgradeOptionsActivity.class);
        // The stub billing service approves the next purchase, so tapping the monthly option
        // completes the upgrade.
        BillingService.approveNextPurchase();
        options.findViewById(R.id.layout_monthly).performClick();
        idle();

        assertEquals(Shared.PLAN_MONTHLY, shared.getUpgradedPlan());
        assertTrue(shared.isPeriodAccess());
        assertFalse(shared.isTrialAccess() || shared.isLifetimeAccess());
        // Access holds at 31 days after the upgrade and ends at 32.
        shared.setUpgradedTime(day(-31));
        assertTrue(shared.isPeriodAccess());
        shared.setUpgradedTime(day(-32));
        assertFalse(shared.isPeriodAccess());
    }

    @Test
    public void reviewsPerDayGrowByRangesOfStudyDays() {
        SparseArray<int[]> ranges = shared.getDailyNumReviewsInDayNthRanges();
        // Index i of the array is the number of daily reviews for study days within range i.
        int[][] expected = {{0, 1}, {2, 5}, {6, 11}, {12, 19}, {20, 29}, {30, 41}};
        assertEquals(expected.length, ranges.size());
        for (int i = 0; i < expected.length; i++) assertTrue(Arrays.equals(expected[i], ranges.get(i)));
        // Traced: day 1 falls in {0,1} and gives 0, day 6 falls in {6,11} and gives 2, and day 20
        // falls in {20,29} and gives 4. Days past 41 fall in no range and stay at 5, the last
        // index.
        int[] days = {0, 1, 2, 5, 6, 19, 20, 41, 42, 1000};
        int[] reviews = {0, 0, 1, 1, 2, 3, 4, 5, 5, 5};
        for (int i = 0; i < days.length; i++) assertEquals("day " + days[i], reviews[i], shared.getDailyNumReviewsOfDayNth(days[i]));
    }

    @Test
    public void syncChangesAreKeyedBySecondAndAChangeInATakenSecondTakesTheNext() throws Exception {
        assertTrue(shared.allChangesSynchronized());
        JSONObject first = new JSONObject("{\"setting\":{\"daily_num_words\":4}}");
        JSONObject second = new JSONObject("{\"setting\":{\"daily_num_words\":6}}");
        String before, after;
        // Retries until both changes were added within one wall-clock second. Otherwise "before"
        // could not serve as the first key and the expected next key could not be derived.
        do {
            shared.sync.edit().putString(Shared.SYNC_CHANGES, "{}").commit();
            before = day(0);
            shared.addSyncChanges(first);
            shared.addSyncChanges(second);
            after = day(0);
        } while (!before.equals(after));
        assertFalse(shared.allChangesSynchronized());

        JSONObject changes = new JSONObject(shared.getSyncChanges());
        assertEquals(2, changes.length());
        // The first change is stored under the current second, and the second change, finding that
        // second taken, is stored one second later. For example, 10:00:05 and 10:00:06.
        assertEquals(first.toString(), changes.getJSONObject(before).toString());
        SimpleDateFormat format = new SimpleDateFormat(Shared.DATETIME_FORMAT, Locale.getDefault());
        String next = format.format(new Date(format.parse(before).getTime() + 1000));
        assertEquals(second.toString(), changes.getJSONObject(next).toString());
    }

    @Test
    public void syncDownReplacesMyWordsAndSettingsButNotWhileChangesArePending() throws Exception {
        StubServer server = startServer();
        // Signs up on the stub server and stores the returned auth key, so sync calls are
        // authorised.
        shared.editIdentity(Shared.IDENTITY_AUTH_KEY, signUp(server));
        word("本", "local", "en", 0, 0, 0, null, null);
        // Queued changes for settings, plan and one word with a composite key. They block syncDown
        // until they are uploaded.
        shared.addSyncChanges(new JSONObject("{\"setting\":{\"daily_num_words\":5,\"native_language_code\":\"vi\",\"human_voice\":\"UK\"},"
                + "\"upgraded\":{\"plan\":-10,\"billing_payload\":\"\",\"upgraded_time\":\"2020-01-02 03:04:05\"},"
                + "\"word\":{\"服务\\nfú wù\\nservice\\nvi\":{\"pronunciation\":\"fu2wu4\",\"added_time\":\"2020-01-02 03:04:05\",\"practiced_count\":3}}}"));

        AtomicReference<String> down = new AtomicReference<>();
        Shared.SyncDownCallback downCallback = new Shared.SyncDownCallback() {
            public void onSuccess(int numWords) { down.set("rows " + numWords); }
            public void onError(String message) { down.set(message); }
        };
        shared.syncDown(downCallback);
        // With changes pending, syncDown reports this message at once and leaves the local row
        // untouched.
        assertEquals("Need to backup  all changes before sync", down.get());
        assertEquals("本 local en 0", myWords());

        AtomicReference<String> up = new AtomicReference<>();
        Shared.SyncUpCallback upCallback = new Shared.SyncUpCallback() {
            public void onSuccess() { up.set("ok"); }
            public void onError(String message) { up.set(message); }
        };
        shared.syncUp(upCallback);
        // Added while the first upload is running. After it succeeds, exactly this later change
        // must still be pending, so an upload clears only what it sent.
        shared.addSyncChanges(new JSONObject("{\"setting\":{\"human_voice\":\"UK\"}}"));
        assertEquals("ok", done(up));
        assertEquals(1, new JSONObject(shared.getSyncChanges()).length());
        up.set(null);
        shared.syncUp(upCallback);
        assertEquals("ok", done(up));
        assertTrue(shared.allChangesSynchronized());

        down.set(null);
        shared.syncDown(downCallback);
        // The download replaces the local row 本 with the server's single word, and applies the
        // settings and plan uploaded above. Plan -10 is read back as PLAN_TRIAL.
        assertEquals("rows 1", done(down));
        assertEquals("服务 service vi 3", myWords());
        assertEquals(5, shared.getDailyNumWords());
        assertEquals("vi", shared.getNativeLanguageCode());
        assertEquals("UK", shared.getHumanVoice());
        assertTrue(shared.checkIsCurrentPlan(Shared.PLAN_TRIAL, "2020-01-02 03:04:05"));

        // With an auth key the server does not know, syncDown must report the server error and
        // keep the rows from the last download.
        shared.editIdentity(Shared.IDENTITY_AUTH_KEY, "unknown");
        down.set(null);
        shared.syncDown(downCallback);
        assertEquals("ERR: res_err, invalid_auth_key", done(down));
        assertEquals("服务 service vi 3", myWords());
    }

    @Test
    public void scriptGivesTheQuickTestBeforeTodaysPractice() throws Exception {
        // 甲 was practised today but not yet tested, so the board must offer the quick test before
        // anything else.
        onboard("en", 2, 1);
        word("甲", "one", "en", 0, 1, 1, NOW, null);
        word("乙", "two", "en", 0, 0, 0, null, null);
        assertEquals(Arrays.asList(string(R.string.quick_test)), board(string(R.string.quick_test)));

        // Once 甲 is tested today, the unpractised 乙 is offered as today's practice.
        db.execSQL("UPDATE my_word SET last_tested_time = ? WHERE word = ?", new Object[]{NOW, "甲"});
        assertEquals(Arrays.asList(string(R.string.practice_today_words)), board(string(R.string.practice_today_words)));

        // Flagging 乙 leaves nothing to practise for today, so the board asks for more words along
        // with search.
        db.execSQL("UPDATE my_word SET flag = 1 WHERE word = ?", new Object[]{"乙"});
        assertEquals(Arrays.asList(string(R.string.select_more_words_for_today), string(R.string.search_for_a_word)),
                board(string(R.string.select_more_words_for_today)));
    }

    @Test
    public void scriptOnceTodaysQuotaIsMetAsksForTomorrowsWordsThenReviewsThenTheRandomTest() throws Exception {
        onboard("en", 2, 1);
        // Both words are practised and tested today, which meets the quota of 2 and makes the
        // board ask for tomorrow's words.
        word("甲", "one", "en", 0, 1, 1, NOW, NOW);
        word("乙", "two", "en", 0, 1, 1, NOW, NOW);
        String search = string(R.string.search_for_a_word), done = string(R.string.today_completed_let_comeback_tomorrow);
        assertEquals(Arrays.asList(string(R.string.select_words_for_tomorrow), search), board(string(R.string.select_words_for_tomorrow)));
        word("丙", "three", "en", 0, 0, 0, null, null);
        assertEquals(Arrays.asList(string(R.string.select_more_words_for_tomorrow), search), board(string(R.string.select_more_words_for_tomorrow)));
        word("丁", "four", "en", 0, 0, 0, null, null);
        // With two unpractised words ready for tomorrow and two past words, the board offers the
        // random test and stats. It is expected not to show a review for these two words.
        for (String w : new String[]{"子", "丑"}) word(w, w + "!", "en", 0, 2, 2, YESTERDAY, null);
        List<String> randomTestBoard = Arrays.asList(done, string(R.string.random_test), string(R.string.view_stats), search);
        assertEquals(randomTestBoard, board(done));

        // Two more past words with low passes produce the first of one review.
        for (String w : new String[]{"寅", "卯"}) word(w, w + "!", "en", 0, 2, 2, YESTERDAY, null);
        assertEquals(Arrays.asList(string(R.string.review_nth_of_all, 1, 1)), board(string(R.string.review_nth_of_all, 1, 1)));

        // Raising the pass count of yesterday's words to 7 removes every review. The notified flag
        // is reset so MainActivity opens UpgradeActivity first, and follow() consumes that start
        // before the board is read again.
        db.execSQL("UPDATE my_word SET practiced_pass_count = 7 WHERE last_practiced_time = ?", new Object[]{YESTERDAY});
        shared.setUpgradedTodayNotified(false);
        MainActivity main = start(MainActivity.class);
        Await.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        follow(main, UpgradeActivity.class);
        assertEquals(randomTestBoard, board(done));

        // Thirty more past words let the random test fill its cap of 25, and the screen passes
        // supporters along with the trackers in the intent.
        for (int i = 0; i < 30; i++) word("字" + i, "word " + i, "en", 0, 1, 7, YESTERDAY, null);
        MainActivity more = start(MainActivity.class);
        tap(more, string(R.string.random_test));
        Intent test = shadowOf(more).getNextStartedActivity();
        assertEquals(25, ((List<?>) test.getSerializableExtra("trackers")).size());
        assertFalse(((List<?>) test.getSerializableExtra("supporters")).isEmpty());
    }

    /**
     * Phonetic and pronunciation are derived from the word as "py-" + word and word + "-pron", so
     * assertions can predict them. Pass null for never-practised or never-tested times.
     */
    private void word(String word, String translation, String language, int flag, int practiced, int passed, String practicedAt, String testedAt) {
        db.execSQL("INSERT INTO my_word (word, phonetic, pronunciation, translation, language_code, flag, added_time, "
                + "practiced_count, practiced_pass_count, last_practiced_time, last_tested_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{word, "py-" + word, word + "-pron", translation, language, flag, NOW,
                        practiced, passed, practicedAt, testedAt});
    }

    private void assertCarriesAll(SparseArray<String> tracker, String word, String translation) {
        assertEquals(word, tracker.get(1));
        assertEquals("py-" + word, tracker.get(2));
        assertEquals(translation, tracker.get(3));
        assertEquals(word + "-pron", tracker.get(4));
    }

    /**
     * Returns the phonetic (key 2) of the first tracker whose word matches, or null if none
     * matches.
     */
    private static String phonetic(List<SparseArray<String>> trackers, String word) {
        for (SparseArray<String> t : trackers) if (word.equals(t.get(1))) return t.get(2);
        return null;
    }

    private static List<String> words(List<SparseArray<String>> trackers) {
        List<String> words = new ArrayList<>();
        for (SparseArray<String> t : trackers) words.add(t.get(1));
        return words;
    }

    /**
     * Blocks until the callback has stored a value. A reference that still holds an older result
     * returns at once, which is why tests reset to null before rerunning a task.
     */
    private static <T> T done(AtomicReference<T> result) throws Exception {
        Await.until(() -> result.get() != null);
        return result.get();
    }

    /**
     * Runs SuggestWordsTask with a one-element list holding 1, the given limit and the ignored
     * trackers.
     */
    private ArrayList<SparseArray<String>> suggest(ArrayList<SparseArray<String>> ignored, int limit) throws Exception {
        AtomicReference<ArrayList<SparseArray<String>>> suggested = new AtomicReference<>();
        new SuggestWordsTask(context, new ArrayList<>(Arrays.asList(1)), limit, ignored, suggested::set).execute();
        return done(suggested);
    }

    /**
     * Joins the fields of each row with single spaces but puts no separator between rows, so the
     * result is only readable when the table holds one row.
     */
    private String myWords() {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT word, translation, language_code, practiced_count FROM my_word", null)) {
            while (c.moveToNext()) rows.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ')
                    .append(c.getString(2)).append(' ').append(c.getInt(3));
        }
        return rows.toString();
    }

    /** The texts of the board MainActivity's study script shows, once the awaited one is shown. */
    private List<String> board(String awaited) throws Exception {
        // Waits for the awaited text, because the board is filled asynchronously after start. It
        // then returns every TextView text under the main container in view order.
        MainActivity main = start(MainActivity.class);
        Await.until(() -> find(main, awaited) != null);
        List<String> texts = new ArrayList<>();
        for (TextView view : textViews(main.findViewById(R.id.main_container), new ArrayList<TextView>()))
            texts.add(view.getText().toString());
        return texts;
    }

    private static String signUp(StubServer server) throws Exception {
        // Posts JSON to the stub server's sign-up endpoint and returns data.auth_key from the
        // reply. The "\A" delimiter makes the Scanner read the whole body as one token.
        HttpURLConnection http = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/user/sign-up/").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write("{\"email\":\"rules@example.com\",\"password\":\"secret\"}".getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("data").getString("auth_key");
        }
    }

    /**
     * The current time shifted by whole days and formatted with Shared.DATETIME_FORMAT in
     * Locale.US.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(Shared.DATETIME_FORMAT, Locale.US).format(calendar.getTime());
    }
}
