/*
 * Picks up to limit words to review from my_word, ranked by a scoring SQL expression, and hands
 * them to a callback. The constructor reads the native language code and Shared settings.
 * doInBackground builds and runs the ranked query off the main thread and turns each kept row into
 * a SparseArray keyed by the TRACKER_ constants. onPostExecute then passes that list to
 * Callback.onDone on the main thread. A row is skipped when its word or translation repeats an
 * earlier kept row, ignoring case, so the list holds the best-ranked distinct entries.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FindReviewTrackersTask extends AsyncTask<Void, Void, ArrayList<SparseArray<String>>> {
    /**
     * Keys of each returned SparseArray; the other two tasks use the same numbers for word,
     * translation and pronunciation.
     */
    private static final int TRACKER_WORD = 1;
    private static final int TRACKER_PHONETIC = 2;
    private static final int TRACKER_TRANSLATION = 3;
    private static final int TRACKER_PRONUNCIATION = 4;

    private Context context;
    private SQLiteDatabase openRdb;
    private String nativeLanguageCode;
    /**
     * Cap on kept rows; it is checked only after a row is handled, so a limit of 0 or below still
     * yields the first row.
     */
    private int limit;
    private Callback callback;
    private Shared shared;

    public FindReviewTrackersTask(Context context, SQLiteDatabase openRdb, int limit, Callback callback) {
        this.context = context;
        this.openRdb = openRdb;

        this.limit = limit;
        this.callback = callback;

        shared = new Shared(context);
        // Read once here, so a language change made after construction does not affect this run.
        this.nativeLanguageCode = shared.getNativeLanguageCode();
    }

    @Override
    protected ArrayList<SparseArray<String>> doInBackground(Void... voids) {
        ArrayList<SparseArray<String>> result = new ArrayList<>();

        // Spacing that decides when the second and third recency terms apply; it is joined into
        // the SQL text rather than bound.
        int repetitionUnitDay = shared.getRepetitionUnitDays();
        // Rows must be normal, practiced at most the target number of passes, and last practiced
        // before today. A NULL last_practiced_time fails that comparison, so never-practiced words
        // are excluded. Rank is the absolute sum of up to three recency terms, times a factor
        // rising with recent scores, times one rising with easy and passed results; lowest comes
        // first, then fewest practices and tests, then random. Example with repetitionUnitDay 2,
        // practiced_count 3, last practice 1.5 days ago, previous gap 1 day, scores 0, easy 1,
        // pass 2, no tests: 1.5 + 0, times 8, times (1 + 16/3 truncated to 5) gives 72.
        String reviewWordsPriorityQuery =
                "SELECT word,phonetic,translation,pronunciation" +
                " FROM my_word" +
                " WHERE @flagNormal = flag" +
                " AND @practicedPassMax >= practiced_pass_count" +
                " AND @languageCode = language_code" +
                " AND @todayStart > last_practiced_time" +
                " ORDER BY ( (0 + abs( " +
                  "+ CASE WHEN practiced_count > 0 AND last_practiced_time NOT NULL" +
                     " THEN 3 * ((practiced_count - 0) - (julianday( @nowTimestamp ) - julianday(last_practiced_time))) / (practiced_count - 0)" +
                     " ELSE 0 END " +
                  "+ CASE WHEN practiced_count > 1 * " +repetitionUnitDay+ " AND last_practiced_time NOT NULL AND last_second_practiced_time NOT NULL" +
                     " THEN 2 * ((practiced_count - 1 * " +repetitionUnitDay+ ") - (julianday(last_practiced_time) - julianday(last_second_practiced_time))) / (practiced_count - 1 * " +repetitionUnitDay+ ")" +
                     " ELSE 0 END " +
                  "+ CASE WHEN practiced_count > 2 * " +repetitionUnitDay+ " AND last_second_practiced_time NOT NULL AND last_third_practiced_time NOT NULL" +
                     " THEN 1 * ((practiced_count - 2 * " +repetitionUnitDay+ ") - (julianday(last_second_practiced_time) - julianday(last_third_practiced_time))) / (practiced_count - 2 * " +repetitionUnitDay+ ")" +
                     " ELSE 0 END " +
                ") ) * (8 + 4 * (3 * last_practiced_score + 2 * last_second_practiced_score + 1 * last_third_practiced_score) " +
                       "+ 1 * (3 * last_tested_score + 2 * last_second_tested_score + 1 * last_third_tested_score) ) " +
                "* (1 " +
                "+ CASE WHEN practiced_count > 0" +
                " THEN 4 * (3 * practiced_easy_count + 1 * (practiced_pass_count - practiced_easy_count)) / practiced_count" +
                " ELSE 0 END " +
                "+ CASE WHEN tested_count > 0" +
                " THEN 1 * (3 * tested_pass_count) / tested_count" +
                " ELSE 0 END " +
                ") ) ASC" +
                ", ( " +
                "+ 4 * practiced_count + 1 * tested_count" +
                " ) ASC" +
                ", random()";
        // Writes the assembled SQL to the log on every run.
        Log.wtf("select_review_words", reviewWordsPriorityQuery);
        // Bound as @practicedPassMax, so words whose pass count already exceeds this target are
        // left out.
        int eachWordPracticedTarget = shared.getEachWordPracticedTarget();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date today = new Date();
        // With a date of 2 at 15:30, todayStart is that day at 00:00:00 and nowTimestamp is
        // 15:30:00, both in the format of the stored text times they are compared against.
        String todayStart = df.format(Util.getStartOfDay(today));
        String nowTimestamp = df.format(today);
        // Named parameters are bound by the order of their first appearance in the query
        String reviewWordsPriorityQueryParam[] = new String[5];
        // The order here follows @flagNormal, @practicedPassMax, @languageCode, @todayStart,
        // @nowTimestamp; moving any of them within the query text requires reordering these
        // entries.
        reviewWordsPriorityQueryParam[0] = String.valueOf(OpenDbContract.MyWordTable.FLAG_NORMAL);
        reviewWordsPriorityQueryParam[1] = String.valueOf(eachWordPracticedTarget);
        reviewWordsPriorityQueryParam[2] = nativeLanguageCode;
        reviewWordsPriorityQueryParam[3] = todayStart;
        reviewWordsPriorityQueryParam[4] = nowTimestamp;
        Cursor cursorWords = openRdb.rawQuery(reviewWordsPriorityQuery, reviewWordsPriorityQueryParam);
        if (cursorWords != null) {
            if (cursorWords.moveToFirst()) {
                do {
                    String word = cursorWords.getString(cursorWords.getColumnIndexOrThrow("word"));
                    String pronunciation = cursorWords.getString(cursorWords.getColumnIndexOrThrow("pronunciation"));
                    String translation = cursorWords.getString(cursorWords.getColumnIndexOrThrow("translation"));

                    // The duplicate scan is linear over the kept rows, so the loop as a whole
                    // grows quadratically with the number kept.
                    boolean exist = false;
                    for (SparseArray<String> t : result) {
                        if (word.equalsIgnoreCase(t.get(TRACKER_WORD)) || translation.equalsIgnoreCase(t.get(TRACKER_TRANSLATION))) {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist) {
                        SparseArray<String> trackers = new SparseArray<>();
                        trackers.put(TRACKER_WORD, word);
                        trackers.put(TRACKER_PHONETIC, cursorWords.getString(cursorWords.getColumnIndexOrThrow("phonetic")));
                        trackers.put(TRACKER_PRONUNCIATION, pronunciation);
                        trackers.put(TRACKER_TRANSLATION, translation);
                        result.add(trackers);
                    }
                } while (result.size() < limit && cursorWords.moveToNext());
            }
            cursorWords.close();
        }

        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<SparseArray<String>> result) {
        super.onPostExecute(result);
        // Runs on the main thread once doInBackground returns, and the callback may receive an
        // empty list.
        callback.onDone(result);
    }

    interface Callback {
        void onDone(ArrayList<SparseArray<String>> reviewTrackers);
    }

}
