/*
 * Drives the word screens with Robolectric: searching and adding a word, playing and deleting my
 * words, dropping network watching after screens close, dashboard statistics, settings pickers and
 * the intro flow. Onboarding, starting, following and tapping come from ScreenTest, so each test
 * first onboards a language and counts, then moves between activities with follow(). The database
 * is opened lazily through openDb(), and queuedWord() checks that edits made on screen were also
 * queued as sync changes under Shared.getMyWordUniqueId.
 */
package com.dalmetra.StudyChineseVocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.GridLayout;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.github.mikephil.charting.charts.PieChart;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WordScreensTest extends ScreenTest {

    private SQLiteDatabase db;

    /**
     * Opened on first use and kept for the rest of the test, so tests that never query the
     * database do not open it.
     */
    private SQLiteDatabase openDb() {
        if (db == null) db = new OpenDbHelper(context).getWritableDatabase();
        return db;
    }

    /**
     * Back-dates by whole days, with the same pattern as stored times but in the default locale.
     */
    private static String time(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(calendar.getTime());
    }

    private static List<String> dialogTexts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        for (TextView view : textViews(dialog.getWindow().getDecorView(), new ArrayList<TextView>()))
            texts.add(view.getText().toString());
        return texts;
    }

    /**
     * Collects the texts of the checked CompoundButtons, which is how the picker screens show the
     * current choice.
     */
    private static List<String> checked(android.app.Activity activity) {
        List<String> checked = new ArrayList<>();
        for (TextView view : textViews(activity.getWindow().getDecorView(), new ArrayList<TextView>()))
            if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) checked.add(view.getText().toString());
        return checked;
    }

    /**
     * Clicks the item in the navigation view, lets the main looper run, then requires that the
     * expected activity was started.
     */
    private static <T extends android.app.Activity> T open(android.app.Activity from, int navigationItem, Class<T> expected) {
        from.findViewById(R.id.navigation).findViewById(navigationItem).performClick();
        idle();
        return follow(from, expected);
    }

    /**
     * Searches every timestamp key of the pending changes for this word's id. When several keys
     * hold it, the entry under the last key the iterator yields wins. Returns null if the word was
     * never queued.
     */
    private String queuedWord(String word, String phonetic, String translation, String lang) throws Exception {
        String id = Shared.getMyWordUniqueId(word, phonetic, translation, lang);
        JSONObject changes = new JSONObject(shared.getSyncChanges());
        String found = null;
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            JSONObject words = changes.getJSONObject(keys.next()).optJSONObject("word");
            if (words != null && words.has(id)) found = words.getJSONObject(id).toString();
        }
        return found;
    }

    @Test
    public void searchedWordIsShownWithItsVietnameseMeaningAndAdded() throws Exception {
        // Vietnamese native language, so the added word must carry its Vietnamese meaning and
        // language code.
        onboard("vi", 4, 1);
        SearchWordActivity search = start(SearchWordActivity.class);
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("早", false);
        ListView list = search.findViewById(R.id.list_suggestions);
        // The query 早 must yield exactly two suggestions before the list is populated, with 早上
        // first.
        Await.until(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).populateItems();
        assertEquals("早上", ((TextView) list.getChildAt(0).findViewById(R.id.txt_word)).getText().toString());
        shadowOf(list).performItemClick(0);

        AddMyWordActivity add = follow(search, AddMyWordActivity.class);
        assertTrue(texts(add).containsAll(Arrays.asList("早上", "zǎo shang", "buổi sáng")));
        tap(add, string(R.string.add_to_my_words));
        Await.until(add::isFinishing);
        follow(add, MainActivity.class);

        // Exactly one Vietnamese row with flag 0 must exist, and the same flag must be queued for
        // sync.
        Cursor row = openDb().rawQuery("SELECT word, phonetic, pronunciation, translation, flag FROM my_word WHERE language_code = 'vi'", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(Arrays.asList("早上", "zǎo shang", "zao3shang5", "buổi sáng", "0"),
                Arrays.asList(row.getString(0), row.getString(1), row.getString(2), row.getString(3), row.getString(4)));
        row.close();
        assertTrue(queuedWord("早上", "zǎo shang", "buổi sáng", "vi").contains("\"flag\":0"));
    }

    @Test
    public void myWordsPlayAndDeleteOnlyWordsNotYetPractisedTwice() throws Exception {
        onboard("en", 4, 3);
        final List<DataSource> played = new ArrayList<>();
        // Every source the media player opens is recorded and reported as lasting 300 ms, so
        // idling 400 ms lets playback finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        ArrayList<SparseArray<String>> words = saveWords(3, 0);
        SparseArray<String> practised = words.get(2);
        // The third saved word is marked as practised twice, which must make it undeletable.
        openDb().execSQL("UPDATE my_word SET practiced_count = 2, first_practiced_time = ? WHERE word = ?",
                new Object[]{time(1), practised.get(1)});

        MyWordsActivity screen = start(MyWordsActivity.class);
        ListView list = screen.findViewById(R.id.lv_my_words);
        Await.until(() -> list.getAdapter().getCount() == 3);
        shadowOf(list).populateItems();
        View first = list.getChildAt(0), last = list.getChildAt(2);
        String firstWord = ((TextView) first.findViewById(R.id.txt_word)).getText().toString().split("\\s")[0];
        assertTrue(((TextView) last.findViewById(R.id.txt_word)).getText().toString().contains(practised.get(3)));

        ImageView speak = first.findViewById(R.id.img_speak);
        // Tapping a row plays its pronunciation URI once and shows the playing icon until the 300
        // ms clip ends.
        list.performItemClick(first, 0, list.getItemIdAtPosition(0));
        idle();
        assertEquals(R.drawable.ic_play_playing, shadowOf(speak.getDrawable()).getCreatedFromResId());
        SparseArray<String> firstSaved = null;
        for (SparseArray<String> word : words) if (word.get(1).equals(firstWord)) firstSaved = word;
        assertEquals(Arrays.asList(DataSource.toDataSource(Util.getWordPronUri(context, firstWord, firstSaved.get(4)))), played);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(R.drawable.ic_play, shadowOf(speak.getDrawable()).getCreatedFromResId());

        // Delete mode shows a trash icon per row. The practised row gets the disabled icon, and
        // tapping it opens a refusal dialog with only a positive button.
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        Await.until(() -> list.getChildAt(2).findViewById(R.id.img_trash).getVisibility() == View.VISIBLE);
        ImageView trash = list.getChildAt(2).findViewById(R.id.img_trash);
        assertEquals(R.drawable.ic_minus_circle_disabled, shadowOf(trash.getDrawable()).getCreatedFromResId());
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        idle();
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts(refusal).contains(string(R.string.cannot_delete_word_title, practised.get(1) + "/" + practised.get(3))));
        assertFalse(refusal.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // On an unpractised row the confirm dialog appears. In this dialog the negative button
        // performs the deletion, after which the list drops to two rows.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts(confirm).contains(string(R.string.delete_word_title, firstWord + "/" + firstSaved.get(3))));
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Await.until(() -> list.getAdapter().getCount() == 2);

        // Sorting on word = ? DESC puts the deleted word first. Deletion must set its flag to 3,
        // leave another row at 0 and queue only {"flag":3}.
        Cursor flags = openDb().rawQuery("SELECT word, flag FROM my_word ORDER BY word = ? DESC", new String[]{firstWord});
        flags.moveToFirst();
        assertEquals(3, flags.getInt(1));
        flags.moveToNext();
        assertEquals(0, flags.getInt(1));
        flags.close();
        assertEquals("{\"flag\":3}", queuedWord(firstWord, firstSaved.get(2), firstSaved.get(3), "en"));
    }

    @Test
    public void leftScreensStopWatchingTheNetwork() throws Exception {
        onboard("en", 4, 1);
        saveWords(2, 0);
        // Both screens are fully created and then destroyed before the network goes away.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MyWordsActivity> myWords = Robolectric.buildActivity(MyWordsActivity.class).setup();
        idle();
        main.pause().stop().destroy();
        myWords.pause().stop().destroy();

        // After the network drops and 2 s pass, neither destroyed screen reacts. The main banner
        // stays hidden and MyWordsActivity keeps its availability field true.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.GONE, main.get().findViewById(R.id.tv_network_state).getVisibility());
        assertTrue(ReflectionHelpers.<Boolean>getField(myWords.get(), "stateNetworkAvailable"));
    }

    @Test
    public void dashboardCountsLearnedWordsScoresAndPractiseDays() throws Exception {
        onboard("en", 4, 2);
        ArrayList<SparseArray<String>> words = saveWords(4, 0);
        // Pairs of last score and practice time for the first three of four saved words. All were
        // added two days ago, so three words count as learned.
        String[][] practice = {{"3", time(0)}, {"3", time(0)}, {"1", time(2)}};
        for (int i = 0; i < practice.length; i++)
            openDb().execSQL("UPDATE my_word SET added_time = ?, first_practiced_time = ?, last_practiced_time = ?, "
                    + "practiced_count = 1, last_practiced_score = ? WHERE word = ?",
                    new Object[]{time(2), practice[i][1], practice[i][1], practice[i][0], words.get(i).get(1)});

        DashboardActivity dashboard = start(DashboardActivity.class);
        GridLayout grid = dashboard.findViewById(R.id.grid_days);
        Await.until(() -> grid.getChildCount() == 20);
        assertEquals(string(R.string.learned_num_words, 3), ((TextView) dashboard.findViewById(R.id.tv_title)).getText().toString());

        final List<String> slices = new ArrayList<>();
        PieChart pie = dashboard.findViewById(R.id.pie_chart);
        pie.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        pie.layout(0, 0, 400, 400);
        // A Canvas that records each drawText call captures the pie's slice labels without
        // rendering. Scores 3, 3 and 1 give slices of 2 words and 1 word.
        pie.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                slices.add(text);
            }
        });
        assertEquals(Arrays.asList(string(R.string.num_words, 2), string(R.string.num_words, 1)), slices);

        // Expected enabled and activated states for the first four day cells. Cell 0 carries
        // today's day number, and cells 0 and 2 are activated, matching practice today and two
        // days ago. Cell 3 is disabled.
        boolean[][] days = {{true, true}, {true, false}, {true, true}, {false, false}};
        for (int i = 0; i < days.length; i++) {
            View day = grid.getChildAt(i);
            assertEquals(days[i][0], day.isEnabled());
            assertEquals(days[i][1], day.isActivated());
        }
        Calendar today = Calendar.getInstance();
        assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), ((TextView) grid.getChildAt(0)).getText().toString());

        tap(dashboard, string(R.string.my_words));
        follow(dashboard, MyWordsActivity.class);
    }

    @Test
    public void settingsShowTheStoredChoicesAndOpenTheirPickers() throws Exception {
        // The stored choices must show in Vietnamese: the language name, two topic names and 8
        // words a day.
        onboard("vi", 8, 1, 3);
        SettingsActivity settings = start(SettingsActivity.class);
        Await.until(() -> texts(settings).containsAll(Arrays.asList("Tiếng Việt", "Chào hỏi, Gia đình", string(R.string.num_words, 8))));

        ((View) find(settings, string(R.string.your_native_language)).getParent()).performClick();
        SelectNativeLanguageActivity language = follow(settings, SelectNativeLanguageActivity.class);
        Await.until(() -> checked(language).equals(Arrays.asList("Tiếng Việt")));

        ((View) find(settings, string(R.string.preferred_topics)).getParent()).performClick();
        SelectTopicsActivity topics = follow(settings, SelectTopicsActivity.class);
        Await.until(() -> checked(topics).size() == 2);
        assertTrue(checked(topics).get(0).startsWith("Chào hỏi") && checked(topics).get(1).startsWith("Gia đình"));

        ((View) find(settings, string(R.string.daily_num_words)).getParent()).performClick();
        // The picker opens with 8 checked. Choosing 12 and applying returns to a new
        // SettingsActivity that shows 12.
        SelectDailyNumWordsNoBillingActivity numWords = follow(settings, SelectDailyNumWordsNoBillingActivity.class);
        assertEquals(Arrays.asList(string(R.string.num_words, 8)), checked(numWords));
        tap(numWords, string(R.string.num_words, 12));
        tap(numWords, string(R.string.action_apply));
        SettingsActivity changed = follow(numWords, SettingsActivity.class);
        assertTrue(texts(changed).contains(string(R.string.num_words, 12)));

        // Each navigation item must start its screen, and the learning item leads back to
        // MainActivity.
        MainActivity main = open(changed, R.id.action_learning, MainActivity.class);
        open(main, R.id.action_identity, UpgradeActivity.class);
        open(main, R.id.action_settings, SettingsActivity.class);
    }

    @Test
    public void introProjectsTheChosenDailyWordsThenGoesOnToTopics() throws Exception {
        onboard("en", 4, 1);
        // Step 1 of a chain in which each nextActivityN names the screen after the next one.
        Intent intent = new Intent(context, SelectDailyNumWordsNoBillingActivity.class)
                .putExtra("step", 1).putExtra("nextActivity", "Intro")
                .putExtra("nextActivity2", "SelectTopics").putExtra("nextActivity3", "Main");
        SelectDailyNumWordsNoBillingActivity numWords = start(SelectDailyNumWordsNoBillingActivity.class, intent);
        tap(numWords, string(R.string.num_words, 12));
        tap(numWords, string(R.string.action_apply));

        IntroActivity intro = follow(numWords, IntroActivity.class);
        // For 12 words a day the intro is expected to show 12, 24, 360 and 4320, that is, 12 times
        // 1, 2, 30 and 360.
        assertTrue(texts(intro).containsAll(Arrays.asList(string(R.string.intro_1, 12), string(R.string.intro_2, 24),
                string(R.string.intro_3, 360, 4320))));
        tap(intro, string(R.string.action_lets_go));
        SelectTopicsActivity topics = follow(intro, SelectTopicsActivity.class);
        // Topics arrives at step 3 with the chain shifted, so its next screen is Main, and it
        // offers to skip the choice.
        assertEquals(3, topics.getIntent().getIntExtra("step", 0));
        assertEquals("Main", topics.getIntent().getStringExtra("nextActivity"));
        assertTrue(texts(topics).contains(string(R.string.action_ignore)));
    }
}
